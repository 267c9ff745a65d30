/*
 * Keeps Volley response cache entries in an in-memory map. Every method that touches the map is
 * synchronized, so the queue's threads can share it.
 */
package com.ixravio.ion.request;

import com.android.volley.Cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A response cache that lives as long as its request queue.
 */
public class MemoryCache implements Cache {
    /**
     * Entries stay until removed or cleared; there is no size limit or eviction.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    @Override
    public synchronized Entry get(String key) {
        return entries.get(key);
    }

    @Override
    public synchronized void put(String key, Entry entry) {
        entries.put(key, entry);
    }

    /**
     * Nothing is loaded at start, because the entries live only in memory.
     */
    @Override
    public void initialize() {
    }

    @Override
    public synchronized void invalidate(String key, boolean fullExpire) {
        // Invalidating a missing key does nothing.
        Entry entry = entries.get(key);
        if (entry != null) {
            // A softTtl of 0 makes Volley treat the entry as needing a refresh while still serving
            // it.
            entry.softTtl = 0;
            if (fullExpire) {
                // With fullExpire, a ttl of 0 also marks the entry as expired, so it is no longer
                // served as a valid response.
                entry.ttl = 0;
            }
        }
    }

    @Override
    public synchronized void remove(String key) {
        entries.remove(key);
    }

    @Override
    public synchronized void clear() {
        entries.clear();
    }
}
