package com.dorsadex.nlp.uima.feature.normalize;

import com.dorsadex.nlp.uima.api.writer.UnifiedFeature;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

/**
 * A class to store features normalization data
 * AND to perform features normalization processing
 */
public class NormalizationData {

    /**
     * Name of file where the normalization data will be written
     */
    public static final String FILE_NAME = "features_normalization.data";

    /**
     * Maps from extractor code to max value it has in the dataset
     */
    private Map<String, Double> maxValuePerExtractor = new HashMap<>();

    /**
     * Maps from extractor code to min value it has in the dataset
     */
    private Map<String, Double> minValuePerExtractor = new HashMap<>();

    /**
     * Explicitly adds the value to current normalization data
     * @param extractorCode - feature extractor code
     * @param value - its value
     */
    public void addValue(String extractorCode, Double value) {
        // The first value for a code sets both min and max. For example, values 5, 2 and 9 give
        // min 2 and max 9. A NaN stored first stays, because every comparison with NaN is false.
        if (!maxValuePerExtractor.containsKey(extractorCode) || maxValuePerExtractor.get(extractorCode) < value) {
            maxValuePerExtractor.put(extractorCode, value);
        }
        if (!minValuePerExtractor.containsKey(extractorCode) || minValuePerExtractor.get(extractorCode) > value) {
            minValuePerExtractor.put(extractorCode, value);
        }
    }

    /**
     * Removes all the extractors with max/min values INSIDE the given
     * interval from the maps, so they will not participate in further
     * calculations
     */
    public void retainOnlyOutsideRange(double minValue, double maxValue) {
        // Iterates over a copy of the keys so entries can be removed during the loop. Both maps
        // always hold the same keys.
        for (String code : new ArrayList<>(maxValuePerExtractor.keySet())) {
            // Both bounds are inclusive. With range 0 to 1, an extractor with min 0 and max 1 is
            // removed, and one with min -0.5 is kept.
            if (maxValuePerExtractor.get(code) <= maxValue &&
                    minValuePerExtractor.get(code) >= minValue) {
                minValuePerExtractor.remove(code);
                maxValuePerExtractor.remove(code);
            }
        }
    }

    /**
     * Writes the data to the file (creates / overwrites it)
     * @param filePath - full file path to write at
     * @throws IOException - to manage I/O
     */
    public void writeToFile(Path filePath) throws IOException {
        // One line per extractor, in the form code, tab, min, tab, max. The line order follows
        // HashMap iteration and is unspecified.
        try (BufferedWriter writer = Files.newBufferedWriter(filePath)) {
            for (String extractorCode : maxValuePerExtractor.keySet()) {
                writer.write(
                        extractorCode + "\t" +
                                minValuePerExtractor.get(extractorCode) + "\t" +
                                maxValuePerExtractor.get(extractorCode) + "\n");
            }
        }
    }

    /**
     * Loads new NormalizationData instance from the specified file
     * @param filePath - full file path to read from
     * @return an instance containing loaded data
     * @throws IOException to manage I/O
     */
    public static NormalizationData loadFromFile(Path filePath) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            NormalizationData result = new NormalizationData();
            reader.lines().forEach(str -> {
                // The line must have at least three tab-separated fields, or indexing throws. An
                // extractor code containing a tab would shift the fields.
                final String[] splitted = str.split("\t");
                result.minValuePerExtractor.put(splitted[0], Double.valueOf(splitted[1]));
                result.maxValuePerExtractor.put(splitted[0], Double.valueOf(splitted[2]));
            });
            return result;
        }
    }

    /**
     * Normalizes specified features in-place
     * @param allFeatures - features list to normalize
     */
    public void normalize(List<Feature> allFeatures) {
        // Features are changed in place through setValue. Codes with no stored range are left as
        // they are.
        allFeatures.stream().filter(feature -> feature instanceof UnifiedFeature).forEach(feature -> {
                UnifiedFeature unifiedFeature = (UnifiedFeature) feature;
                if (minValuePerExtractor.containsKey(unifiedFeature.getExtractorCode())) {
                    final double value = unifiedFeature.getValue();
                    final String extractorCode = unifiedFeature.getExtractorCode();

                    // Min-max scaling: with min 2 and max 10, a value of 6 becomes 0.5. Values
                    // outside the stored range land outside 0 to 1. When min equals max the
                    // divisor is taken as one, so the value is only shifted by min.
                    final double range = maxValuePerExtractor.get(extractorCode) - minValuePerExtractor.get(extractorCode);
                    unifiedFeature.setValue(
                            (value - minValuePerExtractor.get(extractorCode))
                                    /
                                    (range == 0 ? 1 : range)
                    );
                }
        });
    }
}
