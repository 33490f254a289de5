package com.dorsadex.vds.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Util class to build a maps like ImutableMap in guava libraryvbecause
 * it's doesn't allow to use null values
 *
 */
public class MapBuilderUtils {

    /**
     * Backed by a HashMap, so null keys and values are accepted, and a repeated key keeps the last
     * value.
     */
    public static final class MapBuilder<K, V> {

        private final HashMap<K, V> map;

        public MapBuilder() {
            this.map = new HashMap<>();
        }

        public final MapBuilder<K, V> put(K key, V value) {
            map.put(key, value);
            return this;
        }

        public final Map<K, V> build() {
            // Returns the builder's own map, not a copy, so later puts through the builder change
            // it.
            return map;
        }
    }

    public static <K, V> MapBuilder<K, V> getBuilder() {
        return new MapBuilder<>();
    }
}
