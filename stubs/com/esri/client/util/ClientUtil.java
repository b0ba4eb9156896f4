/*
 * Stand-in for the host server's client helpers.
 */
package com.esri.client.util;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class ClientUtil {

    private static final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

    /** Computes the value once per key, then returns the kept value. */
    public static Object passThruCache(String key, Callable<?> callable) {
        return cache.computeIfAbsent(key, k -> {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
