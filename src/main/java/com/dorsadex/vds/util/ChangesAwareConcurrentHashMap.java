/*
 * Extends ConcurrentHashMap with a flag that each overridden mutating method sets before
 * delegating to the parent. isChanged reports whether any of those methods has been called since
 * construction. The flag is set whenever such a call is made, even if the call leaves the contents
 * unchanged or throws. Nothing resets the flag to false, so it marks whether the map was ever
 * written to.
 */
package com.dorsadex.vds.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * ConcurrentHashMap that notice about changes in data. Used once and only for read operations will not produce any
 * changes
 *
 */
public class ChangesAwareConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

    /**
     * volatile so a thread calling isChanged sees a flag set by a write on another thread.
     */
    private volatile boolean changed = false;

    public ChangesAwareConcurrentHashMap() {
        changed = false;
    }

    public ChangesAwareConcurrentHashMap(Map<? extends K, ? extends V> m) {
        super(m);

        // Cleared after super(m) so that filling the map from m at construction does not count as
        // a change.
        changed = false;
    }

    @Override
    public V put(K key, V value) {
        // The flag is set before delegating, so it stays true even if the put throws.
        changed = true;
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        changed = true;
        super.putAll(m);
    }

    @Override
    public V remove(Object key) {
        // Set even when the key is absent and nothing is removed.
        changed = true;
        return super.remove(key);
    }

    @Override
    public void clear() {
        changed = true;
        super.clear();
    }

    @Override
    public V putIfAbsent(K key, V value) {
        // Set even when the key is already present and nothing is stored.
        changed = true;
        return super.putIfAbsent(key, value);
    }

    @Override
    public boolean remove(Object key, Object value) {
        changed = true;
        return super.remove(key, value);
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        changed = true;
        return super.replace(key, oldValue, newValue);
    }

    @Override
    public V replace(K key, V value) {
        changed = true;
        return super.replace(key, value);
    }

    @Override
    public void replaceAll(BiFunction<? super K, ? super V, ? extends V> function) {
        changed = true;
        super.replaceAll(function);
    }

    @Override
    public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
        changed = true;
        return super.merge(key, value, remappingFunction);
    }

    @Override
    public V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        changed = true;
        return super.compute(key, remappingFunction);
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        changed = true;
        return super.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        changed = true;
        return super.computeIfPresent(key, remappingFunction);
    }

    /**
     * Once true this stays true, because no method here clears the flag.
     */
    public boolean isChanged() {
        return changed;
    }
}
