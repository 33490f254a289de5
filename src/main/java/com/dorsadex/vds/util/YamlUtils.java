/*
 * Converts between flat property maps with dotted keys and nested YAML documents. Writing splits
 * each key at its dots into nested maps sorted by key and puts the description before the body as
 * YAML comments. Reading parses with SnakeYAML's SafeConstructor and flattens nested maps back
 * into dotted keys.
 */
package com.dorsadex.vds.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlUtils {

    private YamlUtils() {}

    public static String convertToYamlTree(Map<String, Object> properties, String description) {
        Yaml yaml = new Yaml();
        // The blank line separates the comment block from the YAML body.
        return addCommentPrefix(description) + "\n\n" + yaml.dumpAsMap(convertToTree(properties));
    }

    public static Map<String, Object> convertFromYamlTree(String yamlTree) {
        Yaml yaml = new Yaml(new SafeConstructor());
        // An empty document loads as null, and the method then returns an empty map.
        Map<String, Object> treeMap = (Map<String, Object>) yaml.load(yamlTree);

        Map<String, Object> plainMap = new LinkedHashMap<>();

        if (treeMap != null) {
            flattenSubTree(plainMap, treeMap, null);
        }

        return plainMap;
    }

    /**
     * Each line of a multi-line description becomes its own comment line.
     */
    private static String addCommentPrefix(String comment) {
        return Arrays.stream(comment.split("\n"))
                .map(line -> "# " + line)
                .collect(Collectors.joining("\n"));
    }


    private static Map<String, Object> convertToTree(Map<String, Object> map) {
        Map<String, Object> tree = new TreeMap<>();
        map.forEach((key, value) -> putToTree(tree, key, value));
        return tree;
    }

    // dotted keys become nested maps, e.g. "a.b" -> {a: {b: value}}
    private static void putToTree(Map<String, Object> tree, String key, Object value) {
        int dotPosition = key.indexOf('.');

        // Requiring a position above 0 keeps keys that start with a dot as single entries, while a
        // key like "a.b.c" recurses twice. A key must not be both a leaf and a prefix, such as "a"
        // and "a.b", since the existing entry is cast to a Map.
        if (dotPosition > 0) {
            String prefix = key.substring(0, dotPosition);
            String suffix = key.substring(dotPosition + 1, key.length());

            if (!tree.containsKey(prefix)) {
                tree.put(prefix, new TreeMap<String, Object>());
            }

            Map<String, Object> subtree = (Map<String, Object>) tree.get(prefix);
            putToTree(subtree, suffix, value);
        } else {
            tree.put(key, value);
        }
    }

    /**
     * Reverses putToTree: {a: {b: 1, c: 2}} yields "a.b" = 1 and "a.c" = 2 in the parsed map's
     * order. Lists stay as plain values, and an empty nested map adds no key.
     */
    private static void flattenSubTree(Map<String, Object> plainMap, Map<String, Object> treeMap, String prefix) {
        if (treeMap != null) {
            for (Map.Entry<String, Object> entry : treeMap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                String composeKey = (prefix != null) ? prefix + "." + key : key;
                if (value instanceof Map) {
                    flattenSubTree(plainMap, (Map<String, Object>) value, composeKey);
                } else {
                    plainMap.put(composeKey, value);
                }
            }
        }
    }

}
