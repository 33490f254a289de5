/*
 * Static helpers: calculateL2Norm sums squared values per feature hash over all results and then
 * replaces each sum by its square root, and saveL2Norms writes such a map as CSV. The header
 * constants are shared with the reader in L2NormFeatureEncoder.
 */
package com.dorsadex.automl.normalizer;

import com.dorsadex.automl.search.heuristic.classification.ClassificationFeResult;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * L2 norm of each feature over the training documents, sqrt(sum of value^2), kept in a CSV file
 * with the columns HASH,NORM that the L2 norm feature encoders read.
 */
public final class FeaturesL2Norm {

    public static final String HASH_HEADER = "HASH";
    public static final String NORM_HEADER = "NORM";

    private FeaturesL2Norm() {
    }

    public static Map<Long, Double> calculateL2Norm(Collection<ClassificationFeResult> feResults) {
        // A TreeMap keeps hashes in ascending order, so the written file is sorted by hash.
        Map<Long, Double> sumsOfSquares = new TreeMap<>();
        for (ClassificationFeResult feResult : feResults) {
            double value = feResult.getFeatureValue();
            // Example: values 3 and 4 for the same hash sum to 9 + 16 = 25, and the root gives a
            // norm of 5.
            sumsOfSquares.merge(feResult.getFeatureNameHash(), value * value, Double::sum);
        }
        sumsOfSquares.replaceAll((featureHash, sumOfSquares) -> Math.sqrt(sumOfSquares));
        return sumsOfSquares;
    }

    public static void saveL2Norms(Map<Long, Double> norms, Path outputFile) {
        // Files.newBufferedWriter creates or truncates the file; the HASH,NORM header row is
        // printed first, then one record per map entry in the map's order.
        try (Writer writer = Files.newBufferedWriter(outputFile, StandardCharsets.UTF_8);
             CSVPrinter printer = new CSVPrinter(writer, CSVFormat.RFC4180.withHeader(HASH_HEADER, NORM_HEADER))) {
            for (Map.Entry<Long, Double> norm : norms.entrySet()) {
                printer.printRecord(norm.getKey(), norm.getValue());
            }
        } catch (IOException e) {
            // I/O errors are rethrown unchecked as SdkException.
            throw new SdkException(e);
        }
    }
}
