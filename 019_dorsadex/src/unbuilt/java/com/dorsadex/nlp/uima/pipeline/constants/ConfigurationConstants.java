/*
 * A non-instantiable holder of public static final String constants, mostly flat camelCase names
 * plus some dotted ones grouped under prefixes such as "hpo." and "mlConfig.". As compile-time
 * constants, their values are inlined into every class that references them, so changing a value
 * needs those classes recompiled. Several values differ from their constant names, so a search
 * through settings text must use the value, not the name.
 */
package com.dorsadex.nlp.uima.pipeline.constants;

public final class ConfigurationConstants {
    public final static String ANNOTATORS = "annotators";
    public final static String POST_ANNOTATORS = "postAnnotators";
    public final static String FE_ANNOTATOR_CLASS = "featureExtractorAnnotatorClass";
    public final static String PARAM_FEATURE_EXTRACTORS_FOLDER = "featureExtractorsFolder";
    public final static String SEQUENCE_OF_OUTCOME_PROCESSOR_CLASS_NAME = "sequenceOfOutcomeProcessorClassName";
    /**
     * The value is the short string "FE", not a camelCase word like its neighbours, so a setting
     * written under this name must use exactly those two uppercase letters.
     */
    public final static String FEATURE_EXTRACTORS = "FE";
    public final static String ML_CONFIG = "mlConfig";
    public final static String TRAINING_ARGUMENTS = "trainingArguments";
    public final static String BALANCED_TRAINING_ARGUMENTS = "balancedTrainingArguments";
    public final static String EVAL_TRAINING_ARGUMENTS = "evalTrainingArguments";
    public final static String PREFERRED_OUTCOMES_ORDER = "preferredOutcomesOrder";
    public final static String PARAM_APPLY_CHECKER_MODEL_ON_EXECUTION = "applyCheckerModelOnExecution";
    /**
     * The stored text is spelled "parametrizedPreprocessors", without the "e" that the constant
     * name has; a settings source must use the stored spelling to match.
     */
    public final static String PARAMETERIZED_PREPROCESSORS = "parametrizedPreprocessors";
    /**
     * Holds the same text as PipelineConstants.PARAM_DOCUMENT_PARSER, so either constant reaches
     * the same entry in any String-keyed map.
     */
    public final static String DOCUMENT_PARSER = "documentParser";
    public final static String DATA_WRITER_CLASS_NAME = "dataWriterClassName";
    public final static String CLASSIFIER_JAR_PATH = "classifierJarPath";
    public final static String CONFIGURATION_FILE_PATH = "configurationFilePath";
    public final static String FE_INIT_PARAMS = "feInitParams";
    public final static String SKIP_PAGES_WITHOUT_GOLDS = "skipPagesWithoutGolds";
	/**
	 * Same text as PipelineConstants.PARAM_WORKING_DIR, so the two constants name one entry.
	 */
	public final static String PARAM_WORKING_DIR = "workingDir";
    public final static String PARAM_CHUNKING_CLASS = "chunkingClass";
    public final static String PARAM_FOLD_NAME = "foldName";
    public final static String PARAM_REBALANCE_TRAINING_SET = "rebalanceTrainingSet";
    public final static String PARAM_REBALANCE_CONFIGURATION = "rebalanceConfiguration";
    public final static String PARAM_NORMALIZE_FEATURES = "normalizeFeatures";
    public final static String PARAM_COMPRESS_FEATURES = "compressFeatures";
    public final static String PARAM_NEED_TO_NORMALIZE_SCORES = "needToNormalizeScores";
    /**
     * Value and name differ here and in several constants below, for example removeDupValueTokens,
     * ignoreSameDocument, disableMemoryManager and focusTClass.
     */
    public final static String PARAM_RM_DUP_NON_TOKENS_WITH_SAME_VALUE_AS_GOLD = "removeDupValueTokens";
    public final static String PARAM_IGNORE_DOCUMENT_WITH_SAME_GOLDS = "ignoreSameDocument";
    public final static String PARAM_KEEP_ONLY_HIGHEST_SCORED_CHUNKS = "keepOnlyHighestScoredChunks";
    public final static String PARAM_FEATURE_EXTRACTOR_TIME_LIMIT = "featureExtractorTimeLimit";
    public final static String PARAM_NUMBER_OF_FEATURE_EXTRACTOR_TIMEOUTS_TO_BAN = "numberOfFeatureExtractorTimeoutsToBan";
    public final static String PARAM_ANNOTATOR_TIME_LIMIT = "annotatorTimeLimit";
    public final static String PARAM_NUMBER_OF_ANNOTATOR_TIMEOUTS_TO_BAN = "numberOfAnnotatorTimeoutsToBan";
    public final static String DISABLE_MEMORY_MANAGER_LOCAL_EXECUTION = "disableMemoryManager";
    public final static String PARAM_FOCUS_CLASS_NAME = "focusTClass";
    public final static String PARAM_SEARCH_CLASS_NAME = "searchTClass";
    public static final String GLOBAL_PARAM_USE_FULL_TRAINING_SET_FOR_PREEVAL = "useFullTrainSetForPreeval";
    public static final String PARAM_MULTI_DICTIONARY_PATH = "multiDicPath";
    public static final String GLOBAL_PARAM_FORCE_EXPERIMENT_CONFIG = "forceExperimentConfig";
    public static final String GLOBAL_PARAM_PRE_EVAL_NUM_FOLDS = "preEvalNumFolds";
    public static final String GLOBAL_PARAM_FULL_EVAL_NUM_FOLDS = "fullEvalNumFolds";
    public static final String GLOBAL_PARAM_SUB_MODEL_RESULT_BUILDER = "subModelResultBuilder";
    /**
     * A dotted, multi-segment value, unlike the flat camelCase values around it; a lookup must
     * pass the whole string, dots included.
     */
    public static final String GLOBAL_PARAM_ALL_IN_ONE_JOB = "cluster.job.train.root.allInOneJob";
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
     * The anti-gold part of the constant name is absent from this value and the next, so these two
     * strings carry no marker tying them to PARAM_ANTI_GOLD_NUMBER_OF_PASSES.
     */
    public static final String PARAM_ANTI_GOLD_PERCENT_DOCS_TO_ADD = "percentDocsToAdd";
    public static final String PARAM_ANTI_GOLD_MIN_DOCS_TO_START_TRAIN = "minDocsToStartTrain";
    public static final String PARAM_WINDOW_SIZE_AROUND_GOLD_AND_NER = "windowSizeAroundGoldAndNer";
    public static final String PARAM_NER_CANDIDATES = "nerCandidates";
    public static final String PARAM_SKIP_EMPTY_ENTRIES_IN_GOLDS = "skipEmptyEntriesInGolds";
    public static final String PARAM_SKIP_DOCUMENTS_WITHOUT_TAG = "skipDocumentsWithoutTag";
    public static final String PARAM_ANSWERS = "answers";
    public static final String PARAM_POSTPROCESSORS = "postProcessors";
    public static final String PARAM_STATISTICS_CALCULATORS = "statisticsCalculators";
    /**
     * The hpo group shares one dotted prefix; HPO_SCORE_FUNCTION_FBETA_BETA extends
     * HPO_SCORE_FUNCTION's value by ".fbeta.beta", so a prefix match on "hpo.scoreFunction" finds
     * both.
     */
    public static final String HPO_BATCH_SIZE = "hpo.batchSize";
    public static final String HPO_NUM_OF_INITIAL_EXP = "hpo.numOfInitialExp";
    public static final String HPO_TIME_LIMIT = "hpo.timeLimit";
    public static final String HPO_MAX_ITER_WITH_SAME_SCORE = "hpo.maxIterWithSameScore";
    public static final String HPO_TARGET_SCORE = "hpo.targetScore";
    public static final String HPO_FIELDS_IN_PARALLEL = "hpo.fieldsInParallel";
    public static final String HPO_SCORE_FUNCTION = "hpo.scoreFunction";
    public static final String HPO_SCORE_FUNCTION_FBETA_BETA = "hpo.scoreFunction.fbeta.beta";
    /**
     * The value is ML_CONFIG's value followed by ".type", one level below mlConfig in the dotted
     * scheme.
     */
    public static final String ML_CONFIG_TYPE = "mlConfig.type";
    /**
     * These two are capitalised words rather than camelCase names; String.equals against them is
     * case-sensitive, so "liblinear" would not match.
     */
    public static final String ML_CONFIG_LIB_LINEAR = "LibLinear";
    public static final String ML_CONFIG_VW = "VW";
    public static final String USE_LOCAL_CACHE = "useLocalCache";

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * fields.
     */
    private ConfigurationConstants() {}

}
