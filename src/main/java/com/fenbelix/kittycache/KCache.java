/*
 * Declares a cache that stores a value under a key with a timeout.
 */
package com.fenbelix.kittycache;

public interface KCache {
    public void put(Object key, Object value, Integer timeout) ;
}
