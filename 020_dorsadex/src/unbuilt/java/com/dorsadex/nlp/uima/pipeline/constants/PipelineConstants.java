/*
 * Names the parameter keys, file names, directory names and file suffixes used by the pipeline, as
 * compile-time String constants of a final class that cannot be instantiated. The PARAM_ fields
 * hold camelCase keys, while the *_FILE_NAME, *_DIR and suffix fields hold path pieces. Because
 * the values are inlined at compile time, classes that reference them see a changed value only
 * after they are recompiled.
 */
package com.dorsadex.nlp.uima.pipeline.constants;

/**
 * A collection of constants for pipeline parameter names, file names and directory names.
 */
public final class PipelineConstants {

  public static final String PARAM_FEATURE_SOURCE = "featureSource";
  public static final String PARAM_L2_NORM_FILE = "l2NormFile";

  public static final String PARAM_CHECKER_MODEL_FOLDER = "checkerModelFolder";
  public static final String PARAM_COMPONENT_REGISTER_PATH = "componentRegister";

  public static final String PARAM_FIELD_NAME = "fieldName";
  public static final String PARAM_FIELDS = "fields";
  public static final String PARAM_KEEP_ONLY_ANSWERS = "keepOnlyAnswers";
  public static final String PARAM_PREPROCESSOR_CONFIGURATIONS = "preprocessorConfigurations";
  public static final String PARAM_TOKENIZER_IDS_FILE = "tokenizerIdsFile";
  public static final String PARAM_TOKENIZER_STATISTICS_FOLDER = "tokenizerStatisticsFolder";
  /**
   * This is a parameter key, while AGGREGATED_TOKENIZER_STATISTICS_FILE_NAME below is a file name
   * with a .csv extension, so the two are not interchangeable.
   */
  public static final String PARAM_AGGREGATED_TOKENIZER_STATISTICS_FILE = "aggregatedTokenizerStatistics";
  public static final String AGGREGATED_TOKENIZER_STATISTICS_FILE_NAME = "aggregated-tokenizer-statistics.csv";
  public static final String TOKENIZER_IDS_FILE_NAME = "tokenizer-ids.txt";

  public static final String BEST_EXPERIMENT_FILE_NAME = "best-experiment.txt";
  public static final String EVALUATION_RESULTS_FILE_NAME = "evaluation-results.txt";
  public static final String AVG_EVALUATION_RESULTS_FILE_NAME = "avg-evaluation-results.txt";
  public static final String PARAMETERS_FILE_NAME = "parameters.json";
  public static final String EXTRACTOR_IDS_FILE_NAME = "extractor-ids.txt";

  public static final String HEURISTIC_RESULTS_FOLDER = "heuristic";
  public static final String HEURISTIC_RESULTS_FILE_NAME = "heuristic-results.csv";


  public static final String PARAM_LANGUAGE_MODEL_FOLDER = "languageModelFolder";
  public static final String SET_BY_CATEGORY_FILE_NAME = "setByCategory.txt";
  /**
   * Holds the same text as ConfigurationConstants.PARAM_WORKING_DIR, but the two are separate
   * fields, so an edit to one does not carry over to the other.
   */
  public static final String PARAM_WORKING_DIR = "workingDir";
  public static final String PARAM_TRAIN_SET_DIR = "trainSetDir";
  public static final String PARAM_TEST_SET_DIR = "testSetDir";
  public static final String PARAM_SPLIT_PRE_DIR = "splitPreDir";
  public static final String PARAM_SPLIT_DIR = "splitDir";
  public static final String PARAM_SPLIT_BY_CLASS_DIR = "splitByClassDir";
  /**
   * Each suffix begins with a dot so it can follow a base name directly: "fold1" + ".results.json"
   * gives "fold1.results.json".
   */
  public static final String EVALUATION_RESULTS_FILE_SUFFIX = ".results.json";
  public static final String EVALUATION_DOCUMENT_RESULT_FILE_SUFFIX = ".documentResult.json";

  /**
   * This literal starts with the same text as RESOURCES_DIR but is not built from it, so changing
   * RESOURCES_DIR would not change this value.
   */
  public static final String HISTORICAL_LOOKUP_DIR = "resources/lookup/";
  public static final String CORRECTIONS_DIR = "corrections/";
  public static final String RESOURCES_DIR = "resources/";
  public static final String REF_DATA_DIR = "ref-data/";
  public static final String DICTIONARIES_DIR = "dictionaries/";
  public final static String TEST_SET_DIR = "test-set/";
  /**
   * Joining two constants is itself a compile-time constant, so this is "resources/" +
   * "corrections/" = "resources/corrections/", and it is inlined like the other fields.
   */
  public static final String CORRECTIONS_RESOURCES_DIR = RESOURCES_DIR + CORRECTIONS_DIR;
  public static final String REPLACER_DIR = "Replacer/";

  public static final String DEFAULT_FIELD_NAME = "default";

  public static final String MODEL_RESULTS_ZIP_FILE = "model-results.zip";
  public static final String SPLIT_ALL_DOCUMENTS = "_all";

  public static final String FE_BENCHMARK_RESULTS_FILE = "fe-benchmark-result.csv";
  public static final String ANNOTATOR_BENCHMARK_RESULTS_FILE = "annotator-benchmark-result.csv";

  public static final String EXPERIMENT_COMBINED_RESULTS = "combined-results";
  public static final String SCORE_ACCURACY_MODEL_FILE_NAME = "score-accuracy-model";
  public static final String SCORE_ACCURACY_CHART_FILE_NAME = "score-accuracy-chart.png";
  public static final String BEST_FEATURES_NORMS_FILE_NAME = "best-features-norms.csv";
  public static final String FILTERED_FEATURES_FILE_NAME = "filtered-features.txt";
  public static final String BEST_EXTRACTORS_IDS_FILE_NAME = "extractors-id-best.txt";

  /**
   * Unlike the directory names after it, this value has no trailing "/", as is also true of
   * HEURISTIC_RESULTS_FOLDER, so a separator has to be added when a file name is appended.
   */
  public static final String CHECKER_MODEL_DIR = "checker-model";
  public static final String STATISTICS = "statistics/";
  public static final String RAW_DIR = "raw/";
  public static final String FINAL_DIR = "final/";
  public static final String FEATURES_DIR = "features/";
  public static final String SCORE_ACCURACY_DIR = "score-accuracy/";


  public static final String PRODUCTION_EXECUTION = "productionExecution";

  private PipelineConstants() {
    // prevent instantiation
  }
}
