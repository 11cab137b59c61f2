package com.dsi.agsone.custom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps separate forward and backward maps beside the inherited one. put and putAll update the
 * lookup maps.
 */
public class TwoWayHashmap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 6165492379344325579L;

    private LinkedHashMap<K, V> forward = new LinkedHashMap<>();
    private LinkedHashMap<V, K> backward = new LinkedHashMap<>();

    @Override
    public V put(K key, V value) {
        V oldValue = forward.put(key, value);
        // A value replaced under this key no longer maps back to it. A value stored under several
        // keys maps back to the key put last.
        backward.remove(oldValue, key);
        backward.put(value, key);
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet())
            put(entry.getKey(), entry.getValue());
    }

    public synchronized V getNormal(K key) {
        return forward.get(key);
    }

    public synchronized K getSwapped(V key) {
        return backward.get(key);
    }

    /**
     * Copies two levels of maps. The innermost values are shared, not copied.
     */
    public static <K1, K2, V> TwoWayHashmap<K1, TwoWayHashmap<K2, V>> deepCopy(TwoWayHashmap<K1, TwoWayHashmap<K2, V>> original) {
        TwoWayHashmap<K1, TwoWayHashmap<K2, V>> copy = new TwoWayHashmap<K1, TwoWayHashmap<K2, V>>();
        for (Map.Entry<K1, TwoWayHashmap<K2, V>> entry : original.entrySet()) {
            TwoWayHashmap<K2, V> subMap = new TwoWayHashmap<>();
            for (Map.Entry<K2, V> subEntry : entry.getValue().entrySet()) {
                subMap.put(subEntry.getKey(), subEntry.getValue());
            }
            copy.put(entry.getKey(), subMap);
        }
        return copy;
    }

    /**
     * One-level copy: keys and values are shared with the original.
     */
    public static <K, V> TwoWayHashmap<K, V> deepCopyOriginal(TwoWayHashmap<K, V> original) {
        TwoWayHashmap<K, V> copy = new TwoWayHashmap<K, V>();
        for (Map.Entry<K, V> entry : original.entrySet()) {
            copy.put(entry.getKey(), entry.getValue());
        }

        return copy;
    }
}
