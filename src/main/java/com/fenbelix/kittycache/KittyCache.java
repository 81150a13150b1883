package com.fenbelix.kittycache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most maxSize entries; the oldest entry goes first when it is full. An entry put
 * with a timeout (seconds) expires after it, one put with a null timeout stays until it is pushed
 * out.
 */
public class KittyCache implements KCache {
	private final Map<Object, Object[]> map;

	public KittyCache(final int maxSize) {
		map = new LinkedHashMap<Object, Object[]>(16, 0.75f, false) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Object[]> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized void put(Object key, Object value, Integer timeout) {
		Long expires = timeout == null ? null : System.currentTimeMillis() + timeout * 1000L;
		map.remove(key);
		map.put(key, new Object[] { value, expires });
	}

	public void put(Object key, Object value) {
		put(key, value, null);
	}

	public synchronized Object get(Object key) {
		Object[] entry = map.get(key);
		if (entry == null)
			return null;
		if (entry[1] != null && System.currentTimeMillis() >= (Long) entry[1]) {
			map.remove(key);
			return null;
		}
		return entry[0];
	}
}
