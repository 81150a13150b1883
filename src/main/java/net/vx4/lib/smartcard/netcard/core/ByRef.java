/*
 * Mutable holder for values passed by reference that also remembers an expected class. getType
 * returns the runtime class of the current value when there is one, and otherwise the stored type,
 * which stays null after the no-argument constructor.
 */
package net.vx4.lib.smartcard.netcard.core;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Puts objects passed by reference
 * 
 */
public class ByRef<V> extends AtomicReference<V> {

	Class<V> type;

	public ByRef() {
		super();
	}

	public ByRef(Class<V> type) {
		super();
		if (type == null) {
			throw new NullPointerException();
		}
		this.type = type;
	}

	public ByRef(V initialValue) {
		super(initialValue);
		if (initialValue == null) {
			throw new NullPointerException();
		}
	}

	public ByRef(Class<V> type, V initialValue) {
		super(initialValue);
		if (type == null || initialValue == null) {
			throw new NullPointerException();
		}
		this.type = type;
	}

	public void setType(Class<V> type) {
		if (type == null) {
			throw new NullPointerException();
		}
		this.type = type;
	}

	public Class<V> getType() {
		if (get() == null) {
			return type;
		}
		return (Class<V>) get().getClass();
	}
}
