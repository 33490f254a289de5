/*
 * Loads the whole norm file into a primitive hash map once, in the constructor. normalizeValue
 * overrides the InMemoryFeatureEncoder hook and divides a value by the norm stored for its hash,
 * so each lookup costs one map access.
 */
package com.dorsadex.automl.encoder;

import com.dorsadex.automl.normalizer.FeaturesL2Norm;
import com.dorsadex.nlp.uima.encoder.InMemoryFeatureEncoder;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Liblinear feature encoder that divides each feature value by the feature's L2 norm, read from the
 * HASH,NORM file that FeaturesL2Norm writes. Features without a norm, or with a zero norm, keep their
 * value.
 */
public class L2NormFeatureEncoder extends InMemoryFeatureEncoder {

    private static final long serialVersionUID = 1L;

    private final Long2DoubleOpenHashMap l2Norms = new Long2DoubleOpenHashMap();

    public L2NormFeatureEncoder(Path l2NormFile) {
        // The header is declared explicitly and the first record skipped, so columns are read by
        // position as HASH then NORM, whatever the first line says.
        try (Reader reader = Files.newBufferedReader(l2NormFile, StandardCharsets.UTF_8);
             CSVParser parser = new CSVParser(reader, CSVFormat.RFC4180
                     .withHeader(FeaturesL2Norm.HASH_HEADER, FeaturesL2Norm.NORM_HEADER).withSkipHeaderRecord())) {
            for (CSVRecord record : parser) {
                String norm = record.get(FeaturesL2Norm.NORM_HEADER);
                // Rows with an empty NORM are skipped; a non-numeric HASH or NORM throws
                // NumberFormatException, which is not caught here.
                if (!norm.isEmpty()) {
                    l2Norms.put(Long.parseLong(record.get(FeaturesL2Norm.HASH_HEADER)), Double.parseDouble(norm));
                }
            }
        } catch (IOException e) {
            // I/O failures, including a missing file, are rethrown as SdkException naming the
            // path.
            throw new SdkException(String.format("Error reading file %s.", l2NormFile), e);
        }
    }

    @Override
    protected double normalizeValue(long featureHash, double value) {
        // Example: value 3.0 with norm 2.0 gives 1.5; an unknown hash falls back to 0.0 and so
        // returns 3.0 unchanged.
        double l2Norm = l2Norms.getOrDefault(featureHash, 0.0);
        return l2Norm != 0.0 ? value / l2Norm : value;
    }
}
