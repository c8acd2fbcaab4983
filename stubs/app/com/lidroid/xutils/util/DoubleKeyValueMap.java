/* Stand-in for xUtils 2's DoubleKeyValueMap (com.lidroid.xutils), which no registry serves: a map
 * keyed by two keys. The project only subclasses it (common.utils.DoubleKeyValueMap), so this
 * offers the plain operations. */
package com.lidroid.xutils.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DoubleKeyValueMap<K1, K2, V> {
    private final Map<K1, Map<K2, V>> map = new ConcurrentHashMap<K1, Map<K2, V>>();

    public synchronized void put(K1 key1, K2 key2, V value) {
        if (key1 == null || key2 == null || value == null) return;
        Map<K2, V> inner = map.get(key1);
        if (inner == null) {
            inner = new ConcurrentHashMap<K2, V>();
            map.put(key1, inner);
        }
        inner.put(key2, value);
    }

    public V get(K1 key1, K2 key2) {
        Map<K2, V> inner = key1 == null ? null : map.get(key1);
        return inner == null || key2 == null ? null : inner.get(key2);
    }

    /** All values under key1 (a read-only copy; empty when none). */
    public Map<K2, V> get(K1 key1) {
        Map<K2, V> inner = key1 == null ? null : map.get(key1);
        return inner == null ? Collections.<K2, V>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<K2, V>(inner));
    }

    public Set<K1> getFirstKeys() {
        return map.keySet();
    }

    public boolean containsKey(K1 key1) {
        return key1 != null && map.containsKey(key1);
    }

    public boolean containsKey(K1 key1, K2 key2) {
        return get(key1, key2) != null;
    }

    public synchronized void remove(K1 key1) {
        if (key1 != null) map.remove(key1);
    }

    public synchronized void remove(K1 key1, K2 key2) {
        Map<K2, V> inner = key1 == null ? null : map.get(key1);
        if (inner == null || key2 == null) return;
        inner.remove(key2);
        if (inner.isEmpty()) map.remove(key1);
    }

    /** Number of (key1, key2) pairs. */
    public int size() {
        int n = 0;
        for (Map<K2, V> inner : map.values()) n += inner.size();
        return n;
    }

    public Collection<Map<K2, V>> values() {
        return map.values();
    }

    public synchronized void clear() {
        map.clear();
    }
}
