/*
 * Normalizes Vowpal Wabbit feature values by dividing each by a per-feature L2 norm. The norms are
 * loaded once from a CSV file. The constructor reads the HASH and NORM columns into a
 * primitive-keyed map, and normalizeValue looks each feature hash up in it.
 */
package com.dorsadex.nlp.uima.python.vowpal;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

public class VowpalL2NormWabbitFeatureEncoder extends VowpalWabbitFeatureEncoder {

  public static final String HASH_HEADER = "HASH";
  public static final String NORM_HEADER = "NORM";

  private static final List<String> HEADERS = ImmutableList.of(HASH_HEADER, NORM_HEADER);

  private final Map<Long, Double> bestFeatureToL2NormMap;

  public VowpalL2NormWabbitFeatureEncoder(Path l2NormFile) {
    final Map<Long, Double> l2NormMap = new Long2DoubleOpenHashMap();
    // The header is declared explicitly and the file's first row is skipped. When a hash appears
    // twice, the later row wins. A non-numeric cell throws NumberFormatException, which is not
    // caught here.
    try (CSVParser parser = new CSVParser(FeatureFileUtils.createReader(l2NormFile),
        CSVFormat.RFC4180.withHeader(Iterables.toArray(HEADERS, String.class))
            .withSkipHeaderRecord())) {
      parser.forEach(record -> l2NormMap
          .put(Long.valueOf(record.get(HASH_HEADER)), Double.valueOf(record.get(NORM_HEADER))));
    } catch (IOException e) {
      throw new SdkException(String.format("Error reading file %s.", l2NormFile), e);
    }
    bestFeatureToL2NormMap = l2NormMap;
  }

  @Override
  public double normalizeValue(long featureHash, double value) {
    // Values are divided by the norm regardless of their sign.
    double l2Norm = bestFeatureToL2NormMap
        .getOrDefault(featureHash, 0.0);
    // A missing hash or a zero norm leaves the value unchanged, avoiding division by zero; with
    // norm 4.0, a value of -2.0 becomes -0.5.
    return l2Norm != 0.0 ? value / l2Norm : value;
  }
}
