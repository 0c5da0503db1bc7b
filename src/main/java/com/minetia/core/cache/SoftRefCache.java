/*
 * In-memory map from key to a softly referenced value, so the garbage collector may clear values
 * under memory pressure. All access is synchronized on the instance.
 */
package com.minetia.core.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class SoftRefCache<K, V> {

    private final HashMap<K, SoftReference<V>> mCache = new HashMap<K, SoftReference<V>>();

    public SoftRefCache() {
    }

    public synchronized void putValue(K key, V value) {
        // Null keys and values are ignored, so a null from getValue means absent or already
        // cleared.
        if (key == null || value == null) {
            return;
        }
        mCache.put(key, new SoftReference<V>(value));
    }

    public synchronized V getValue(K key) {
        SoftReference<V> ref = mCache.get(key);
        if (ref == null) {
            return null;
        }
        V value = ref.get();
        // A cleared reference is removed from the map so dead entries do not accumulate.
        if (value == null) {
            mCache.remove(key);
        }
        return value;
    }
}
