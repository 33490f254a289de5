/*
 * Turns tagged content into an ordered list of key values, one per configured key tag. Each value
 * comes from that tag's collection strategy and then passes through its normalizers in order. The
 * Builder keeps the tags in a LinkedHashMap, so keyColumns() and getKeyValues() list tags in the
 * same order. CSV headers and rows rely on that matching order.
 */
package com.dorsadex.nlp.uima.workflow.task.historical;

import com.dorsadex.nlp.uima.util.Tag;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class HistoricalDataKey {

    private final Map<String, Pair<KeyValueCollectionStrategy, List<KeyValueNormalizer>>> keyTags;

    HistoricalDataKey(Map<String, Pair<KeyValueCollectionStrategy, List<KeyValueNormalizer>>> keyTags
    ) {
        this.keyTags = keyTags;
    }

    public List<String> getKeyValues(Map<String, List<Tag>> tags) {
        return keyTags.entrySet().stream()
                .map(e -> {
                    String keyTag = e.getKey();
                    Pair<KeyValueCollectionStrategy, List<KeyValueNormalizer>> keyConfig = e.getValue();
                    String keyValue = keyConfig.getLeft().getKeyValue(tags, keyTag);
                    // Normalizers run in the order they were passed to addKeyTag, each receiving
                    // the previous one's output.
                    return normalizeKeyValue(keyConfig.getRight(), keyValue);
                })
                .collect(Collectors.toList());
    }

    public Set<String> keyColumns() {
        // Returns the map's key set directly, in insertion order when built by the Builder.
        return keyTags.keySet();
    }

    private String normalizeKeyValue(List<KeyValueNormalizer> normalizers, String keyValue) {
        String result = keyValue;
        for (KeyValueNormalizer normalizer : normalizers) {
            result = normalizer.apply(result);
        }
        return result;
    }

    public static class Builder {

        private final Map<String, Pair<KeyValueCollectionStrategy, List<KeyValueNormalizer>>> keyTags;

        public Builder() {
            this.keyTags = new LinkedHashMap<>();
        }

        /**
         * Adding a tag that is already present replaces its strategy and normalizers but keeps its
         * original position.
         */
        public Builder addKeyTag(String keyTag, KeyValueCollectionStrategy strategy, KeyValueNormalizer ... normalizers) {
            keyTags.put(keyTag, Pair.of(strategy, Arrays.asList(normalizers)));
            return this;
        }

        public HistoricalDataKey build() {
            return new HistoricalDataKey(keyTags);
        }
    }

}
