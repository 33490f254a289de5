/*
 * Parses one JSON file into a map from feature hash to the values seen, and keeps the hashes whose
 * features are not binary. The file is read again on every call to read.
 */
package com.dorsadex.automl.util;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads the feature value distribution (feature name hash to the distinct values it took, as
 * UnifiedFeatureFileFilteringIeTask writes it) and returns the continuous features: those that took
 * a value other than 0 and 1.
 */
public class ContinuousFeaturesReader {

    private final Path valueDistributionFile;

    public ContinuousFeaturesReader(Path valueDistributionFile) {
        this.valueDistributionFile = valueDistributionFile;
    }

    public Set<Long> read() {
        try {
            Map<Long, Set<Double>> distribution = GsonUtils.GSON.fromJson(
                    new String(Files.readAllBytes(valueDistributionFile), StandardCharsets.UTF_8),
                    new TypeToken<Map<Long, Set<Double>>>() {
                    }.getType());
            // A feature is continuous as soon as one value is neither 0 nor 1. {"7": [0.0, 1.0]}
            // is left out, {"9": [0.0, 0.5]} is kept, and a feature with an empty set is left out.
            return distribution.entrySet().stream()
                    .filter(entry -> entry.getValue().stream().anyMatch(value -> value != 0.0 && value != 1.0))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
        } catch (IOException e) {
            // Only I/O failures are wrapped here, with the file name in the message.
            throw new SdkException(String.format("Error reading file %s.", valueDistributionFile), e);
        }
    }
}
