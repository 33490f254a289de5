/*
 * Holds the string keys under which workflow parameters and process variables are passed between
 * tasks. It contains only constants, and the private constructor stops instantiation.
 */
package com.dorsadex.nlp.uima.workflow.constant;

public final class ProcessGlobalConst {
    public static final String PARAM_TRAINING_SET_FOLDER = "trainingSetFolder";
    public static final String PARAM_EXPERIMENT_INPUT_FOLDER = "experimentInputDir";
    public static final String PARAM_EXPERIMENT_OUTPUT_FOLDER = "experimentOutputDir";
    public static final String PARAM_WORKING_FOLDER = "workingFolder";
    public static final String PARAM_BEST_EXPERIMENT = "bestExperiment";
    public static final String PARAM_HYPER_MODEL_CLASS = "hyperModelClass";
    /**
     * This key is separate from PARAM_OUTPUT_FOLDER: "outputDir" and "outputFolder" never address
     * the same map entry.
     */
    public static final String PARAM_OUTPUT_DIR = "outputDir";
    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    /**
     * The training worker executor writes PipelineType.TRAINING under this key before each task's
     * init.
     */
    public static final String PARAM_PIPELINE_TYPE = "pipelineType";
    public static final String PARAM_EXECUTION_MODE = "executionMode";
    public static final String PARAM_EXECUTION_PROFILE = "executionProfile";
    public static final String PARAM_EXPERIMENT_GROUP_ID = "experimentGroupId";
    public static final String PARAM_EXPERIMENT_ID = "experimentId";
    public static final String PARAM_FIELD_INFO = "fieldInfo";
    /**
     * "folds" and "foldNum" (below) are separate keys, so a value set under one is not seen under
     * the other.
     */
    public static final String PARAM_FOLDS = "folds";
    public static final String PARAM_FOLD_NUMBER = "foldNum";
    public static final String PARAM_FIELDS_JSON = "fields";
    public static final String PARAM_EXPERIMENT_CONFIGURATION_PATH = "experimentConfigurationPath";
    /**
     * "classes", "class" and "classNames" are three separate keys, so a value stored under one is
     * not found under the others.
     */
    public static final String PARAM_CLASSES = "classes";
    public static final String PARAM_CLASS = "class";
    public static final String PARAM_CLASS_NAMES = "classNames";
    public static final String PARAM_USE_TOKENIZERS = "useTokenizers";
    public static final String PARAM_SINGLE_CLASS_NAME = "singleClassName";
    public static final String PARAM_FIELD_TAGS_EXIST = "fieldTagsExist";
    /**
     * These keys have no PARAM_ prefix, but they are used as map keys like the constants above.
     */
    public static final String RESET_PROCESS = "resetProcess";
    public static final String RANDOM_SEED = "randomSeed";
    public static final String CHECKER_MODEL_SUCCESS = "checkerModelSuccess";
    public static final String TRAINING_SET_PREPARED = "trainingSetPrepared";
    public static final String FIXED_CONFIGURATION = "fixedConfiguration";
    public static final String GROUP_SUB_MODEL_ID = "groupSubModelId";
    private ProcessGlobalConst() {
    }

}
