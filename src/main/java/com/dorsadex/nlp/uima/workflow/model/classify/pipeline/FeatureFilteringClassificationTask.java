/*
 * Reduces the features written by an earlier extraction run to the set of feature hashes that pass
 * a minimum-frequency filter and a duplicates filter. init builds a filter executor holding both
 * filters. execute then feeds it the features of every file listed from fastFeaturesFolder, one
 * file at a time. Finally it stops the executor and writes the surviving hashes to
 * filteredFeaturesFile.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.google.common.collect.ImmutableList;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.filter.AutoMLDuplicatesFeatureFilter;
import com.dorsadex.automl.filter.AutoMLFeaturesFilterExecutor;
import com.dorsadex.automl.filter.AutoMLMinFrequencyFilter;
import com.dorsadex.automl.filter.FeatureItem;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureFilteringClassificationTask
    extends BaseTask {

  /**
   * The key is "frequentFeaturesFile", unlike the "filteredFeaturesFile" key of the extraction
   * task, so workflow wiring has to pass the path under each key separately.
   */
  private static final String PARAM_FILTERED_FEATURES_FILE = "frequentFeaturesFile";
  private static final String PARAM_FAST_FEATURES_FOLDER = "fastFeaturesFolder";
  /**
   * Zero-based CSV column positions: column 1 holds the feature hash and column 2 its value, while
   * column 0 is never read.
   */
  private static final int FEATURE_HASH_NAME_COLUMN_INDEX = 1;
  private static final int FEATURE_VALUE_COLUMN_INDEX = 2;
  private static final Logger logger = LoggerFactory
      .getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Falls back to the filter's own default when the workflow sets no value.
   */
  @Parameter("minFeaturesFrequency")
  private Integer minFeaturesFrequency = AutoMLMinFrequencyFilter.DEFAULT_MIN_FREQUENCY;
  @Parameter(PARAM_FAST_FEATURES_FOLDER)
  private String fastFeaturesFolder;
  @Parameter(PARAM_FILTERED_FEATURES_FILE)
  private String filteredFeaturesFile;
  private AutoMLFeaturesFilterExecutor featuresFilterExecutor;

  @Override
  public void init(final Map<String, Object> params)
      throws Exception {
    super.init(params);
    // Built after super.init, reading minFeaturesFrequency at that point.
    final ImmutableList filters = ImmutableList.of(
        new AutoMLMinFrequencyFilter(minFeaturesFrequency),
        new AutoMLDuplicatesFeatureFilter());
    featuresFilterExecutor = new AutoMLFeaturesFilterExecutor(filters);
  }

  public void execute() {
    // The "randomSeed" param, converted to Long, is passed to the file listing, or null if no Long
    // is obtained.
    final Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
    try {
      final List<String> files = AutoMlFileUtils.listFilePaths(fastFeaturesFolder, seed);
      // Rows are read and handed over per file, so this loop holds only one file's rows in a list
      // at a time.
      for (final String filePath : files) {
        final List<FeatureItem> featuresForFiltration = readFeatures(filePath);
        featuresFilterExecutor.add(featuresForFiltration);
      }
      // Runs once, after every listed file has been added.
      writeFilteredFeatures();
    } catch (Exception e) {
      // Any failure, including an unparsable number in a CSV cell or a missing column, is wrapped
      // in SdkException.
      throw new SdkException(e);
    }
  }

  private List<FeatureItem> readFeatures(String filePath)
      throws IOException {
    final List<FeatureItem> featuresForFiltration = new ArrayList<>();
    FeatureItem featureItem;
    try (CSVParser featureFile = new CSVParser(
        FeatureFileUtils.createReader(Paths.get(filePath)),
        CSVFormat.RFC4180.withHeader().withSkipHeaderRecord())) {
      for (final CSVRecord record : featureFile) {
        featureItem = new FeatureItem(
            Long.parseLong(record.get(FEATURE_HASH_NAME_COLUMN_INDEX)),
            Double.parseDouble(record.get(FEATURE_VALUE_COLUMN_INDEX)));
        featuresForFiltration.add(featureItem);
      }
    }
    return featuresForFiltration;
  }

  private void writeFilteredFeatures() {
    final Set<Long> filteredFeatures = featuresFilterExecutor.stopAndGetFilteredFeatures();
    // A null result is logged as a count of zero.
    logger.info("Total count of filtered features is {}",
        filteredFeatures != null ? filteredFeatures.size() : 0);
    FeatureExtractorHashUtils.writeFeatureHashes(filteredFeatures, Paths.get(filteredFeaturesFile));
  }

  /**
   * Sets the parameters by key; the file-path keys are the private constants above.
   */
  public static class Descriptor
      extends TaskDescriptor<FeatureFilteringClassificationTask> {

    public Descriptor() {
      super(FeatureFilteringClassificationTask.class);
    }

    public Descriptor minFeaturesFrequency(Integer value) {
      return (Descriptor) parameter("minFeaturesFrequency", value);
    }

    public Descriptor fastFeaturesFolder(String value) {
      return (Descriptor) parameter(PARAM_FAST_FEATURES_FOLDER, value);
    }

    public Descriptor filteredFeaturesFile(String value) {
      return (Descriptor) parameter(PARAM_FILTERED_FEATURES_FILE, value);
    }
  }
}
