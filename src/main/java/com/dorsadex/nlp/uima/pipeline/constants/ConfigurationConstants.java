/*
 * Holds string keys used to look up pipeline configuration and runtime parameters, for example the
 * preferred outcome order that LibLinearMLConfig reads from its runtime parameter map. Most
 * constants are map keys. ML_CONFIG_LIB_LINEAR and ML_CONFIG_VW are values that go with the
 * ML_CONFIG_TYPE key.
 */
package com.dorsadex.nlp.uima.pipeline.constants;

public final class ConfigurationConstants {

    /**
     * The private constructor keeps the class from being instantiated, since it only groups
     * constants.
     */
    private ConfigurationConstants() {
    }

    /**
     * Each constant's value is the exact string matched in configuration. Renaming a Java constant
     * is harmless, but changing its string breaks existing configurations that use the old
     * spelling.
     */
    public static final String ANNOTATORS = "annotators";
    public static final String FE_ANNOTATOR_CLASS = "featureExtractorAnnotatorClass";
    public static final String PARAM_FEATURE_EXTRACTORS_FOLDER = "featureExtractorsFolder";
    public static final String PARAM_FE_CONFIG_FOLDER = "feConfigFolder";
    public static final String SEQUENCE_OF_OUTCOME_PROCESSOR_CLASS_NAME = "sequenceOfOutcomeProcessorClassName";
    public static final String FEATURE_EXTRACTORS = "FE";
    public static final String NORMALIZERS = "normalizers";
    public static final String GOLD_DATA_ANALYZERS = "goldDataAnalyzers";
    public static final String ML_CONFIG = "mlConfig";
    public static final String TRAINING_ARGUMENTS = "trainingArguments";
    public static final String BALANCED_TRAINING_ARGUMENTS = "balancedTrainingArguments";
    public static final String EVAL_TRAINING_ARGUMENTS = "evalTrainingArguments";
    /**
     * Read by LibLinearMLConfig.getFeatureConverter to fetch the preferred outcome order as a JSON
     * string.
     */
    public static final String PREFERRED_OUTCOMES_ORDER = "preferredOutcomesOrder";
    public static final String PARAM_APPLY_CHECKER_MODEL_ON_EXECUTION = "applyCheckerModelOnExecution";
    public static final String PARAMETERIZED_PREPROCESSORS = "parametrizedPreprocessors";
    public static final String PARAM_DOCUMENT_PARSER = "documentParser";
    public static final String PARAM_AUTO_ML_DOCUMENT_PARSER = "autoMLDocumentParser";
    public static final String PARAM_PREPROCESSORS = "preprocessors";
    public static final String DATA_WRITER_CLASS_NAME = "dataWriterClassName";
    public static final String CLASSIFIER_JAR_PATH = "classifierJarPath";
    public static final String CONFIGURATION_FILE_PATH = "configurationFilePath";
    public static final String PARAM_LOG_FE_PERFORMANCE_STATISTICS = "logFePerformanceStatistics";
    public static final String FE_INIT_PARAMS = "feInitParams";
    public static final String SKIP_PAGES_WITHOUT_GOLDS = "skipPagesWithoutGolds";
    public static final String PARAM_WORKING_DIR = "workingDir";
    /**
     * Keys ending in OLD sit next to a key of the same base name, so the old and new variants can
     * be configured separately.
     */
    public static final String PARAM_CHUNKING_CLASS_OLD = "chunkingClassOld";
    public static final String PARAM_CHUNKING_CLASS = "chunkingClass";
    public static final String PARAM_FOLD_NAME = "foldName";
    public static final String PARAM_REBALANCE_TRAINING_SET = "rebalanceTrainingSet";
    public static final String PARAM_REBALANCE_CONFIGURATION = "rebalanceConfiguration";
    public static final String PARAM_COMPRESS_FEATURES = "compressFeatures";
    public static final String PARAM_NEED_TO_NORMALIZE_SCORES = "needToNormalizeScores";
    public static final String PARAM_RM_DUP_NON_TOKENS_WITH_SAME_VALUE_AS_GOLD = "removeDupValueTokens";
    public static final String PARAM_IGNORE_DOCUMENT_WITH_SAME_GOLDS = "ignoreSameDocument";
    public static final String PARAM_KEEP_ONLY_HIGHEST_SCORED_CHUNKS = "keepOnlyHighestScoredChunks";
    public static final String PARAM_FEATURE_EXTRACTOR_TIME_LIMIT = "featureExtractorTimeLimit";
    /**
     * Split over two lines only for length. The value is the single string shown.
     */
    public static final String PARAM_NUMBER_OF_FEATURE_EXTRACTOR_TIMEOUTS_TO_BAN =
            "numberOfFeatureExtractorTimeoutsToBan";
    public static final String PARAM_ANNOTATOR_TIME_LIMIT = "annotatorTimeLimit";
    public static final String PARAM_NUMBER_OF_ANNOTATOR_TIMEOUTS_TO_BAN = "numberOfAnnotatorTimeoutsToBan";
    public static final String DISABLE_MEMORY_MANAGER_LOCAL_EXECUTION = "disableMemoryManager";
    public static final String PARAM_FOCUS_CLASS_NAME_OLD = "focusTClassOld";
    public static final String PARAM_FOCUS_CLASS_NAME = "focusTClass";
    public static final String PARAM_SEARCH_CLASS_NAME_OLD = "searchTClassOld";
    public static final String PARAM_SEARCH_CLASS_NAME = "searchTClass";
    /**
     * Constants with the GLOBAL_PARAM prefix form their own group of keys, apart from the PARAM
     * ones.
     */
    public static final String GLOBAL_PARAM_USE_FULL_TRAINING_SET_FOR_PREEVAL = "useFullTrainSetForPreeval";
    public static final String GLOBAL_PARAM_FORCE_EXPERIMENT_CONFIG = "forceExperimentConfig";
    public static final String GLOBAL_PARAM_PRE_EVAL_NUM_FOLDS = "preEvalNumFolds";
    public static final String GLOBAL_PARAM_FULL_EVAL_NUM_FOLDS = "fullEvalNumFolds";
    public static final String GLOBAL_PARAM_SUB_MODEL_RESULT_BUILDER = "subModelResultBuilder";
    public static final String PARAM_SKIP_MISSED_GOLD_COLUMN_PIPELINE = "skipMissedGoldColumnPipeline";
    public static final String TFIDF_ANNOTATOR_CLASS = "tfidfAnnotatorClass";
    public static final String PARAM_NORMALIZE_SCORE = "normalizeScore";
    public static final String PARAM_HISTORICAL_DATA = "historicalData";
    public static final String PARAM_HISTORICAL_PER_SUBMODEL_DATA = "historicalPerSubmodelData";
    public static final String PARAM_META_DATA_LOG_HANDLERS = "paramMetaDataHandlers";
    public static final String PARAM_META_DATA_DIR = "metaDataDir";
    public static final String PARAM_COMPOSITE_RESULT_ANNOTATORS = "compositeResultAnnotators";
    public static final String PARAM_OUTPUT_MODIFIER_ANNOTATOR = "outputModifierAnnotator";
    public static final String PARAM_HOLD_OUT_TEST_CUT_OFF = "holdOutTestCutOff";
    public static final String PARAM_HOLD_OUT_DS_ORDER = "holdOutDsOrder";
    public static final String PARAM_PRE_EVAL_TECHNIQUE = "preEvalTechnique";
    public static final String PARAM_EVAL_TECHNIQUE = "evalTechnique";
    public static final String PARAM_ANTI_GOLD_NUMBER_OF_PASSES = "antiGoldNumberOfPasses";
    /**
     * Several keys have values that do not repeat their constant name. This one is
     * "percentDocsToAdd", so search configurations by the string value, not the constant name.
     */
    public static final String PARAM_ANTI_GOLD_PERCENT_DOCS_TO_ADD = "percentDocsToAdd";
    public static final String PARAM_ANTI_GOLD_MIN_DOCS_TO_START_TRAIN = "minDocsToStartTrain";
    public static final String PARAM_WINDOW_SIZE_AROUND_GOLD_AND_NER = "windowSizeAroundGoldAndNer";
    public static final String PARAM_NER_CANDIDATES = "nerCandidates";
    public static final String PARAM_SKIP_EMPTY_ENTRIES_IN_GOLDS = "skipEmptyEntriesInGolds";
    public static final String PARAM_SKIP_DOCUMENTS_WITHOUT_TAG = "skipDocumentsWithoutTag";
    public static final String PARAM_ANSWERS = "answers";
    public static final String PARAM_POSTPROCESSORS = "postProcessors";
    public static final String PARAM_RESOURCES_DIR = "resourcesDir";
    public static final String PARAM_STATISTICS_CALCULATORS = "statisticsCalculators";
    public static final String PARAM_MAX_FIELDS_IN_PARALLEL = "fieldsInParallel";
    /**
     * A dotted key that nests "type" under the same "mlConfig" name that ML_CONFIG holds.
     */
    public static final String ML_CONFIG_TYPE = "mlConfig.type";
    /**
     * This value and ML_CONFIG_VW are values to compare with the mlConfig.type setting, not keys.
     */
    public static final String ML_CONFIG_LIB_LINEAR = "LibLinear";
    public static final String ML_CONFIG_VW = "VW";
    public static final String USE_LOCAL_CACHE = "useLocalCache";
}
