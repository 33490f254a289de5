/*
 * Converts between a java.util.Map and the JAXB-bindable MapType list of key/value entries, so a
 * map field can be marshalled to XML and read back as a HashMap.
 */
package com.dorsadex.utils.xml;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Generic Map to XMLMap converter
 */
public class XmlGenericMapAdapter<K, V> extends XmlAdapter<MapType<K, V>, Map<K, V>> {

    @Override
    public Map<K, V> unmarshal(MapType<K, V> v) throws Exception {
        if (v == null) {
            return null;
        }
        Map<K, V> map = new HashMap<K, V>();
        // If the XML holds duplicate keys, the last entry's value wins; a null input gives null
        // rather than an empty map.
        for (MapEntryType<K, V> entry : v.getEntry()) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    @Override
    public MapType<K, V> marshal(Map<K, V> v) throws Exception {
        if (v == null) {
            return null;
        }
        MapType<K, V> result = new MapType<K, V>();
        for (Map.Entry<K, V> entry : v.entrySet()) {
            MapEntryType<K, V> entryType = new MapEntryType<K, V>();
            entryType.setKey(entry.getKey());
            entryType.setValue(entry.getValue());
            result.getEntry().add(entryType);
        }
        return result;
    }
}
