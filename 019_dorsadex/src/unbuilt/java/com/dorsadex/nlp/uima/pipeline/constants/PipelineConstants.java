/*
 * Holds string constants of two kinds: PARAM_* names for settings, and fixed file and directory
 * names that are joined into paths. Directory values mostly end in "/", so they concatenate
 * straight into paths. Like any static final String, each value is inlined into the classes that
 * use it, so a change needs those classes recompiled.
 */
package com.dorsadex.nlp.uima.pipeline.constants;

public final class PipelineConstants {
    public final static String PARAM_FEATURE_SOURCE = "featureSource";
    public final static String PARAM_L2_NORM_FILE = "l2NormFile";
    public final static String PARAM_CHECKER_MODEL_FOLDER = "checkerModelFolder";
    /**
     * Same text as ConfigurationConstants.DOCUMENT_PARSER, and PARAM_WORKING_DIR below matches
     * that class's PARAM_WORKING_DIR, so either constant of each pair names the same entry.
     */
    public final static String PARAM_DOCUMENT_PARSER = "documentParser";

    public final static String PARAM_COMPONENT_REGISTER_PATH = "componentRegister";
    public final static String PARAM_FIELD_NAME = "fieldName";
    public final static String PARAM_FIELDS = "fields";

    public final static String PARAM_TOKENIZER_IDS_FILE = "tokenizerIdsFile";
    public final static String PARAM_TOKENIZER_STATISTICS_FOLDER = "tokenizerStatisticsFolder";
    public final static String PARAM_AGGREGATED_TOKENIZER_STATISTICS_FILE = "aggregatedTokenizerStatistics";
    public final static String AGGREGATED_TOKENIZER_STATISTICS_FILE_NAME = "aggregated-tokenizer-statistics.csv";
    public final static String TOKENIZER_IDS_FILE_NAME = "tokenizer-ids.txt";
    public final static String BEST_EXPERIMENT_FILE_NAME = "best-experiment.txt";
    public final static String BEST_SCORE_FILE = "best-experiment-score.txt";
    public final static String EVALUATION_RESULTS_FILE_NAME = "evaluation-results.txt";
    public final static String AVG_EVALUATION_RESULTS_FILE_NAME = "avg-evaluation-results.txt";
    /**
     * This constant holds the bare "pipeline-AE" with no extension, while DEFAULT_PIPELINE_NAME
     * holds "pipeline-AE.xml"; pick by the value needed, since adding ".xml" to the latter gives
     * "pipeline-AE.xml.xml".
     */
    public final static String DEFAULT_PIPELINE_XML_FILE_NAME = "pipeline-AE";
    public final static String DEFAULT_PIPELINE_NAME = "pipeline-AE.xml";
    public final static String DEFAULT_PIPELINE_CR_NAME = "pipeline-CR.xml";
    public final static String PARAMETERS_FILE_NAME = "parameters.json";
    public final static String EXTRACTOR_IDS_FILE_NAME = "extractor-ids.txt";
    /**
     * Unlike the "/"-terminated directory values further down, this folder name has no trailing
     * slash, nor does CHECKER_MODEL_DIR, so joining them needs a separator.
     */
    public final static String HEURISTIC_RESULTS_FOLDER = "heuristic";
    public final static String HEURISTIC_RESULTS_FILE_NAME = "heuristic-results.csv";
    public final static String PARAM_LANGUAGE_MODEL_FOLDER = "languageModelFolder";
    public final static String SET_BY_CATEGORY_FILE_NAME = "setByCategory.txt";
    public final static String PARAM_WORKING_DIR= "workingDir";
	public final static String PARAM_TRAIN_SET_DIR = "trainSetDir";
    public final static String PARAM_TEST_SET_DIR = "testSetDir";
    public final static String PARAM_SPLIT_PRE_DIR = "splitPreDir";
    public final static String PARAM_SPLIT_DIR = "splitDir";
    public final static String PARAM_SPLIT_BY_CLASS_DIR = "splitByClassDir";
	public final static String EVALUATION_RESULTS_ZIP_FILE = "evaluation-results.zip";
	/**
	 * Suffixes appended to a base name: "doc1" plus this value gives "doc1.results.json", and plus
	 * the next gives "doc1.documentResult.json".
	 */
	public final static String EVALUATION_RESULTS_FILE_SUFFIX = ".results.json";
	public final static String EVALUATION_DOCUMENT_RESULT_FILE_SUFFIX = ".documentResult.json";

    /**
     * These directory values end in "/", so joining needs no separator: RESOURCES_DIR +
     * REF_DATA_DIR gives "resources/ref-data/". CORRECTIONS_RESOURCES_DIR already equals
     * RESOURCES_DIR + CORRECTIONS_DIR, and this value also starts under "resources/".
     */
    public final static String HISTORICAL_LOOKUP_DIR="resources/lookup/";
    public final static String CORRECTIONS_DIR = "corrections/";
    public final static String RESOURCES_DIR = "resources/";
    public final static String REF_DATA_DIR = "ref-data/";
    public final static String DICTIONARIES_DIR = "dictionaries/";
    public final static String TEST_SET_DIR = "test-set/";
    public final static String CORRECTIONS_RESOURCES_DIR = "resources/corrections/";
    public final static String REPLACER_DIR = "Replacer/";
    public final static String DEFAULT_FIELD_NAME = "default";
    public final static String MODEL_RESULTS_ZIP_FILE = "model-results.zip";
    public final static String POST_PROCESSED_MODEL_RESULTS_ZIP_FILE = "post-processed-results.zip";
    public final static String SPLIT_ALL_DOCUMENTS = "_all";
    public static final String FE_BENCHMARK_RESULTS_FILE = "fe-benchmark-result.csv";
    public static final String ANNOTATOR_BENCHMARK_RESULTS_FILE = "annotator-benchmark-result.csv";
    public static final String EXPERIMENT_COMBINED_RESULTS = "combined-results";
    /**
     * Has no file extension, unlike the chart file name that follows it.
     */
    public static final String SCORE_ACCURACY_MODEL_FILE_NAME = "score-accuracy-model";
    public static final String SCORE_ACCURACY_CHART_FILE_NAME = "score-accuracy-chart.png";
    public static final String BEST_FEATURES_NORMS_FILE_NAME = "best-features-norms.csv";
    public static final String FEATURES_NORMS_FILE_NAME = "features-norms.csv";
    public static final String FILTERED_FEATURES_FILE_NAME = "filtered-features.txt";
    public static final String BEST_EXTRACTORS_IDS_FILE_NAME = "extractors-id-best.txt";
    public static final String CHECKER_MODEL_DIR = "checker-model";
    public static final String PARAM_CACHE_DIR = "localCacheDir";
    public static final String RAW_DIR = "raw/";
    public static final String FINAL_DIR = "final/";
    public static final String THREADS_NUMBER_LOCAL_RUN = "threadsNumberLocalRun";

    /**
     * The private constructor blocks instantiation; only the static fields are used.
     */
    private PipelineConstants() {}

}
