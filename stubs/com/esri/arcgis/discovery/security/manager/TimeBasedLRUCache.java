/*
 * Stand-in for the host server's time-based LRU cache: bounded in size, least recently used
 * entries go first, and an entry expires a lifetime after it was added.
 */
package com.esri.arcgis.discovery.security.manager;

import java.util.LinkedHashMap;
import java.util.Map;

public class TimeBasedLRUCache {

    private static final long LIFETIME_MILLIS = 5 * 60 * 1000L;

    private final Map<String, Object[]> entries;

    public TimeBasedLRUCache() {
        this(1000);
    }

    public TimeBasedLRUCache(final int maxSize) {
        entries = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized void add(String key, Object value) {
        entries.put(key, new Object[] { value, System.currentTimeMillis() + LIFETIME_MILLIS });
    }

    public synchronized Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    public synchronized void clear() {
        entries.clear();
    }
}
