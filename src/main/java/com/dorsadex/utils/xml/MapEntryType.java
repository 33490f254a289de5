/*
 * Mutable key and value holder with an implicit no-argument constructor. MapType keeps a list of
 * these.
 */
package com.dorsadex.utils.xml;

/**
 * XML form of one map entry.
 */
public class MapEntryType<K, V> {

    private K key;
    private V value;

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
