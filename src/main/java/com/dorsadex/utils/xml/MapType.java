/*
 * Wraps a list of entries that starts out empty.
 */
package com.dorsadex.utils.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * XML form of a map: a list of key/value entries.
 */
public class MapType<K, V> {

    private List<MapEntryType<K, V>> entry = new ArrayList<>();

    /**
     * Returns the live list; callers add entries to it directly.
     */
    public List<MapEntryType<K, V>> getEntry() {
        return entry;
    }
}
