/*
 * Holds the string keys under which configuration parameters are looked up, as public static final
 * fields of a final class that cannot be instantiated. Every field is a compile-time constant
 * String, so the Java compiler copies its value into each class that references it, and a changed
 * value reaches those classes only after they are recompiled. Several values differ from their
 * constant's name (for example PARAM_IGNORE_DOCUMENT_WITH_SAME_GOLDS is "ignoreSameDocument"), so
 * when searching configuration text, search for the value.
 */
package com.dorsadex.nlp.uima.pipeline.constants;

/**
 * A collection of constants for configuration parameter names.
 */
public final class ConfigurationConstants {

    public static final String ANNOTATORS = "annotators";
    public static final String FE_ANNOTATOR_CLASS = "featureExtractorAnnotatorClass";
    public static final String PARAM_FEATURE_EXTRACTORS_FOLDER = "featureExtractorsFolder";
    public static final String PARAM_FE_CONFIG_FOLDER = "feConfigFolder";
    public static final String SEQUENCE_OF_OUTCOME_PROCESSOR_CLASS_NAME = "sequenceOfOutcomeProcessorClassName";
    /**
     * The value is the two letters "FE" rather than a camelCase word like the keys around it, so
     * configuration text contains only those two letters for this key.
     */
    public static final String FEATURE_EXTRACTORS = "FE";
    public static final String NORMALIZERS = "normalizers";
    public static final String GOLD_DATA_ANALYZERS = "goldDataAnalyzers";
    public static final String ML_CONFIG = "mlConfig";
    public static final String TRAINING_ARGUMENTS = "trainingArguments";
    public static final String BALANCED_TRAINING_ARGUMENTS = "balancedTrainingArguments";
    public static final String EVAL_TRAINING_ARGUMENTS = "evalTrainingArguments";
    public static final String PREFERRED_OUTCOMES_ORDER = "preferredOutcomesOrder";
    public static final String PARAM_APPLY_CHECKER_MODEL_ON_EXECUTION = "applyCheckerModelOnExecution";
    /**
     * The value is spelled "parametrized", without the "e" in the constant's name, and renaming it
     * to match would change the key itself.
     */
    public static final String PARAMETERIZED_PREPROCESSORS = "parametrizedPreprocessors";
    public static final String PARAM_DOCUMENT_PARSER = "documentParser";
    public static final String PARAM_AUTO_ML_DOCUMENT_PARSER = "autoMLDocumentParser";
    public static final String PARAM_PREPROCESSORS = "preprocessors";
    public static final String DATA_WRITER_CLASS_NAME = "dataWriterClassName";
    public static final String CLASSIFIER_JAR_PATH = "classifierJarPath";
    public static final String CONFIGURATION_FILE_PATH = "configurationFilePath";
    public static final String PARAM_LOG_FE_PERFORMANCE_STATISTICS = "logFePerformanceStatistics";
    public static final String FE_INIT_PARAMS = "feInitParams";
    @Deprecated
    public static final String SKIP_PAGES_WITHOUT_GOLDS = "skipPagesWithoutGolds";



    private ConfigurationConstants() {
        // prevent instantiation
    }

    /**
     * Holds the same text, "workingDir", as PipelineConstants.PARAM_WORKING_DIR, but the two
     * fields are independent: editing one leaves the other unchanged, and they would then no
     * longer name the same key.
     */
    public static final String PARAM_WORKING_DIR = "workingDir";

    public static final String PARAM_CHUNKING_CLASS = "chunkingClass";
    public static final String PARAM_FOLD_NAME = "foldName";
    public static final String PARAM_REBALANCE_TRAINING_SET = "rebalanceTrainingSet";
    public static final String PARAM_REBALANCE_CONFIGURATION = "rebalanceConfiguration";
    public static final String PARAM_COMPRESS_FEATURES = "compressFeatures";
    public static final String PARAM_NEED_TO_NORMALIZE_SCORES = "needToNormalizeScores";
    @Deprecated
    public static final String PARAM_RM_DUP_NON_TOKENS_WITH_SAME_VALUE_AS_GOLD = "removeDupValueTokens";
    public static final String PARAM_IGNORE_DOCUMENT_WITH_SAME_GOLDS = "ignoreSameDocument";
    public static final String PARAM_KEEP_ONLY_HIGHEST_SCORED_CHUNKS = "keepOnlyHighestScoredChunks";
    public static final String PARAM_FEATURE_EXTRACTOR_TIME_LIMIT = "featureExtractorTimeLimit";
    public static final String PARAM_NUMBER_OF_FEATURE_EXTRACTOR_TIMEOUTS_TO_BAN = "numberOfFeatureExtractorTimeoutsToBan";
    public static final String PARAM_ANNOTATOR_TIME_LIMIT = "annotatorTimeLimit";
    public static final String PARAM_NUMBER_OF_ANNOTATOR_TIMEOUTS_TO_BAN = "numberOfAnnotatorTimeoutsToBan";
    public static final String DISABLE_MEMORY_MANAGER_LOCAL_EXECUTION = "disableMemoryManager";

    /**
     * Both values follow the pattern "...TClass", not the "CLASS_NAME" wording of the constant
     * names.
     */
    public static final String PARAM_FOCUS_CLASS_NAME = "focusTClass";
    public static final String PARAM_SEARCH_CLASS_NAME = "searchTClass";

    /**
     * The GLOBAL_PARAM_ prefix appears only in these five Java names; none of the key strings
     * carries it.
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

    public static final String PARAM_ANTI_GOLD_NUMBER_OF_PASSES = "antiGoldNumberOfPasses";
    /**
     * Unlike PARAM_ANTI_GOLD_NUMBER_OF_PASSES, this value and the next drop the "antiGold" part of
     * the name, so the keys are just "percentDocsToAdd" and "minDocsToStartTrain".
     */
    public static final String PARAM_ANTI_GOLD_PERCENT_DOCS_TO_ADD = "percentDocsToAdd";
    public static final String PARAM_ANTI_GOLD_MIN_DOCS_TO_START_TRAIN = "minDocsToStartTrain";
    @Deprecated
    public static final String PARAM_WINDOW_SIZE_AROUND_GOLD_AND_NER = "windowSizeAroundGoldAndNer";
    @Deprecated
    public static final String PARAM_NER_CANDIDATES = "nerCandidates";

    public static final String PARAM_SKIP_EMPTY_ENTRIES_IN_GOLDS = "skipEmptyEntriesInGolds";
    public static final String PARAM_SKIP_DOCUMENTS_WITHOUT_TAG = "skipDocumentsWithoutTag";

    public static final String PARAM_ANSWERS = "answers";
    public static final String PARAM_POSTPROCESSORS = "postProcessors";
    public static final String PARAM_RESOURCES_DIR = "resourcesDir";

    public static final String PARAM_STATISTICS_CALCULATORS = "statisticsCalculators";

    /**
     * The key is "fieldsInParallel"; the "MAX" in the constant's name does not appear in the
     * value.
     */
    public static final String PARAM_MAX_FIELDS_IN_PARALLEL = "fieldsInParallel";


    /**
     * The value is the mlConfig key with ".type" appended, but it is written out as a literal and
     * not built from ML_CONFIG, so changing ML_CONFIG still leaves this value as "mlConfig.type".
     */
    public static final String ML_CONFIG_TYPE = "mlConfig.type";
    /**
     * These two values, and EMPTY_GOLD_CLASS at the end, are not camelCase like the parameter keys
     * elsewhere in this class.
     */
    public static final String ML_CONFIG_LIB_LINEAR = "LibLinear";
    public static final String ML_CONFIG_VW = "VW";

    public static final String USE_LOCAL_CACHE = "useLocalCache";
    public static final String EMPTY_GOLD_CLASS = "_EMPTY_";
}
