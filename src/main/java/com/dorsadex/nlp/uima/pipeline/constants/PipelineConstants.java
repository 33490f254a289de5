/*
 * Shared string names for the pipeline: camelCase keys for parameters, file names with their
 * extensions, and directory names. Most directory constants end in "/", so they can be joined to a
 * child name by plain concatenation. Some constants are only fragments meant to be combined with
 * other names: the dot-led suffixes are appended to a base name, and the underscore-led values
 * carry no extension. Changing any value changes the name every reader and writer of that file or
 * parameter agrees on.
 */
package com.dorsadex.nlp.uima.pipeline.constants;

/**
 * Final with a private constructor, so it serves only as a holder of static constants.
 */
public final class PipelineConstants {

  private PipelineConstants() {
  }

  /**
   * PARAM_ values are camelCase identifiers with no extension or slash, unlike the file and
   * directory names further down.
   */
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
   * The key "aggregatedTokenizerStatistics" is distinct from the file name
   * "aggregated-tokenizer-statistics.csv" declared next; the two are not interchangeable.
   */
  public static final String PARAM_AGGREGATED_TOKENIZER_STATISTICS_FILE = "aggregatedTokenizerStatistics";

  public static final String AGGREGATED_TOKENIZER_STATISTICS_FILE_NAME = "aggregated-tokenizer-statistics.csv";

  public static final String PARAM_SEQUENCE_OF_OUTCOME_PROCESSOR_CLASS_NAME = "sequenceOfOutcomeProcessorClassName";

  public static final String TOKENIZER_IDS_FILE_NAME = "tokenizer-ids.txt";

  public static final String BEST_EXPERIMENT_FILE_NAME = "best-experiment.txt";

  public static final String EVALUATION_RESULTS_FILE_NAME = "evaluation-results.txt";

  public static final String AVG_EVALUATION_RESULTS_FILE_NAME = "avg-evaluation-results.txt";

  /**
   * Begins with an underscore and has no extension, as does the by-class name that follows.
   */
  public static final String NUMBER_OF_DOCUMENTS_BY_FIELD_FILENAME = "_number_of_documents_by_field";

  public static final String NUMBER_OF_DOCUMENTS_BY_CLASS_FILENAME = "_number_of_documents_by_class";

  public static final String PARAMETERS_FILE_NAME = "parameters.json";

  public static final String EXTRACTOR_IDS_FILE_NAME = "extractor-ids.txt";

  public static final String HEURISTIC_RESULTS_FOLDER = "heuristic";

  public static final String HEURISTIC_RESULTS_FILE_NAME = "heuristic-results.csv";

  public static final String PARAM_LANGUAGE_MODEL_FOLDER = "languageModelFolder";

  public static final String SET_BY_CATEGORY_FILE_NAME = "setByCategory.txt";

  public static final String PARAM_WORKING_DIR = "workingDir";

  public static final String PARAM_TRAIN_SET_DIR = "trainSetDir";

  public static final String PARAM_TEST_SET_DIR = "testSetDir";

  public static final String PARAM_SPLIT_PRE_DIR = "splitPreDir";

  public static final String PARAM_SPLIT_DIR = "splitDir";

  /**
   * Both suffixes begin with a dot, so appending one to a base name "doc" gives "doc.results.json"
   * or "doc.documentResult.json".
   */
  public static final String EVALUATION_RESULTS_FILE_SUFFIX = ".results.json";

  public static final String EVALUATION_DOCUMENT_RESULT_FILE_SUFFIX = ".documentResult.json";

  /**
   * Equals RESOURCES_DIR + "lookup/", so it resolves inside the same "resources/" folder.
   */
  public static final String HISTORICAL_LOOKUP_DIR = "resources/lookup/";

  /**
   * Trailing slash lets a file name be appended directly, e.g. TEST_SET_DIR + "a.txt" gives
   * "test-set/a.txt".
   */
  public static final String CORRECTIONS_DIR = "corrections/";

  public static final String RESOURCES_DIR = "resources/";

  public static final String REF_DATA_DIR = "ref-data/";

  public static final String DICTIONARIES_DIR = "dictionaries/";

  public static final String TEST_SET_DIR = "test-set/";

  public static final String METADATA_DIR = "metadata/";

  public static final String REPLACER_DIR = "Replacer/";

  public static final String DEFAULT_FIELD_NAME = "default";

  public static final String MODEL_RESULTS_ZIP_FILE = "model-results.zip";

  /**
   * Leading underscore marks this split name apart from ordinary names such as DEFAULT_FIELD_NAME.
   */
  public static final String SPLIT_ALL_DOCUMENTS = "_all";

  public static final String FE_BENCHMARK_RESULTS_FILE = "fe-benchmark-result.csv";

  public static final String ANNOTATOR_BENCHMARK_RESULTS_FILE = "annotator-benchmark-result.csv";

  /**
   * Bare name with neither extension nor slash.
   */
  public static final String EXPERIMENT_COMBINED_RESULTS = "combined-results";

  /**
   * No extension, unlike the chart file name that follows, which ends in ".png".
   */
  public static final String SCORE_ACCURACY_MODEL_FILE_NAME = "score-accuracy-model";

  public static final String SCORE_ACCURACY_CHART_FILE_NAME = "score-accuracy-chart.png";

  public static final String BEST_FEATURES_NORMS_FILE_NAME = "best-features-norms.csv";

  public static final String FILTERED_FEATURES_FILE_NAME = "filtered-features.txt";

  public static final String BEST_EXTRACTORS_IDS_FILE_NAME = "extractors-id-best.txt";

  /**
   * Unlike the slash-terminated directory constants, this has no trailing slash, so a separator
   * must be added when joining a child name.
   */
  public static final String CHECKER_MODEL_DIR = "checker-model";

  public static final String STATISTICS = "statistics/";

  public static final String RAW_DIR = "raw/";

  public static final String FINAL_DIR = "final/";

  public static final String FEATURES_DIR = "features/";

  public static final String FEATURES_IMPORTANCE_DIR = "features-importance/";

  public static final String SCORE_ACCURACY_DIR = "score-accuracy/";

  /**
   * Both model configuration names use dotted words rather than a common file extension.
   */
  public static final String MODEL_HPO_PARAMS_FILE = "model.hpo.params";

  public static final String MODEL_BEST_ALGORITHM_FILE = "best.algorithm.config";

  public static final String HPO_ALGORITHM_STATISTICS_FILE = "hpo-algorithm-statistics.csv";

  public static final String BEST_ALGORITHM_STATISTICS_FILE = "best-algorithm-statistics.csv";

  public static final String FEATURE_IMPORTANCE_HEURISTIC_STATISTICS_FILE = "top-important-heuristic-features-statistics.csv";

  public static final String FEATURE_IMPORTANCE_LIBLINEAR_STATISTICS_FILE = "top-important-liblinear-features-statistics.csv";

  public static final String BEST_FEATURES_HASHES_FILE = "best-features-hashes.txt";

}
