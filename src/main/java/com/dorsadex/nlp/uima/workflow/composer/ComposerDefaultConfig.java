/*
 * Builds the directory and file path templates for a working folder laid out as input, work and
 * output trees, all as static string constants. Full paths start with the unresolved
 * "${workingFolder}" variable. Many also carry further "${...}" variables (fieldId, foldNum,
 * experimentId, bestExperiment and class), which this class never fills in. Deeper paths are made
 * by concatenating shallower ones with short folder names, and the private placeholder helper
 * writes the variable markers. Beyond the constants there is no state, and outputModelPath is the
 * only member that builds a path from a caller's value.
 */
package com.dorsadex.nlp.uima.workflow.composer;

/**
 * Fields made only of literals and other such constants are compile-time constants, which Java
 * copies into calling classes, so those classes need recompiling after a change here. Fields built
 * through placeholder are instead set once, when this class initializes.
 */
public final class ComposerDefaultConfig {

  // Use it in ${fieldId} variable
  public static final String hpoId = placeholder("fieldId");

  // Folder names
  public final static String FEATURES_FOLDER_NAME = "/features/";
  /**
   * Like FEATURES_FOLDER_NAME above, this name and the next two carry a slash at both ends, unlike
   * the names from CONFIG_FOLDER_NAME onward.
   */
  public final static String FAST_FEATURES_FOLDER_NAME = "/fast-features/";
  public final static String FAST_HEURISTICS_FEATURES_FOLDER_NAME = "/fast-heuristics-features/";
  public final static String HEURISTIC_FOLDER_NAME = "/heuristic/";
  /**
   * The names from here down start without a slash and end with one, so each follows a path that
   * already ends in a slash: work_dir + SPLIT_FOLDER_NAME gives "${workingFolder}work/split/".
   */
  public final static String CONFIG_FOLDER_NAME = "config/";
  public final static String FOLDS_FOLDER_NAME = "folds/";
  public final static String MODEL_FOLDER_NAME = "model/";
  public final static String EVALUATION_RESULTS_FOLDER_NAME = "evaluation-results/";
  public final static String SPLIT_FE_FOLDER_NAME = "split-fe/";
  /**
   * The private names from here down are visible only inside this class, so callers reach them
   * only through the composed public paths.
   */
  private final static String EVAL_FOLDER_NAME = "eval/";
  private final static String SPLIT_FOLDER_NAME = "split/";
  private final static String PRE_EVAL_FOLDER_NAME = "pre-eval/";
  private final static String RESULTS_FOLDER_NAME = "results/";
  private final static String LANGUAGE_MODEL_FOLDER_NAME = "languageModel/";
  private final static String TEST_SET_FEATURES_FOLDER_NAME = "testSet-features/";
  /**
   * Has the same text as foldName + "/", namely "fold${foldNum}/", so paths built from either
   * resolve identically once foldNum is filled in. This one is a compile-time constant; foldName,
   * built through placeholder, is not.
   */
  private final static String FOLD_NUM_FOLDER = "fold${foldNum}/";
  private final static String STATISTICS_FOLDER = "statistics/";

  // ---------- INPUT DIRS AND FILES ----------

  public static final String root_dir = "${workingFolder}";
  /**
   * The working folder value is joined with no separator of its own, so the substituted value must
   * end with a slash. For example, "/data/" gives "/data/input/".
   */
  public static final String input_dir = "${workingFolder}" + "input/";
  public static final String input_trainingSet_dir = input_dir + "training-set/";
  public static final String input_trainingSetRaw_dir = input_dir + "training-set-raw/";
  public static final String input_metadata_dir = input_dir+ "metadata/";
  public static final String input_testSet_dir = input_dir + "test-set/";
  public static final String input_submodelsResults_dir = input_dir + "submodels/";
  public static final String input_dictionaries_dir = input_dir + "dictionaries/";
  public static final String input_hpoConfig_dir = input_dir + "hpo-config/";
  public static final String input_ref_data = input_dir + "ref-data/";
  public static final String input_resources = input_dir + "resources/";
  public static final String input_corrections = input_dir + "corrections/";

  // ---------- WORK DIRS AND FILES ----------

  public static final String work_dir = "${workingFolder}" + "work/";
  public static final String work_fe_full_config_dir = work_dir + "full-fe-config/";
  public static final String work_all_features_dir = work_dir + "/features/";
  /**
   * Static initializers run in textual order, and Java rejects a simple-name forward reference in
   * them. A new path must therefore be declared below every field it is built from.
   */
  public static final String work_split_dir = work_dir + SPLIT_FOLDER_NAME;

  /**
   * Calling placeholder makes this a value set at class initialization rather than a compile-time
   * constant. It resolves to "${workingFolder}work/hpo/${fieldId}/".
   */
  public static final String work_classifier_hpo_dir = work_dir + "hpo/" + placeholder("fieldId") + "/";
  /**
   * This path and the next share the best-algorithm folder. This one names its subfolder by
   * fieldId and the next by bestExperiment, so the two differ only in which variable is
   * substituted.
   */
  public static final String work_best_algorithm_ie_dir = work_dir + "best-algorithm/" + placeholder("fieldId") + "/";
  public static final String work_best_algorithm_classification_dir = work_dir + "best-algorithm/" + placeholder("bestExperiment") + "/";
  public static final String work_training_set_bytag = work_dir + "training-set-bytag/";

  public static final String work_tokenizers_dir = work_dir + "tokenizers/";

  // ---------- WORK SPLIT PRE EVAL FILES ----------

  public static final String foldName = "fold" + placeholder("foldNum");

  /**
   * Resolves to "${workingFolder}work/split/pre-eval/". The shared fold folders go straight under
   * it, while the per-field files add a "${fieldId}/" segment first.
   */
  public static final String work_split_preEval_dir = work_dir + SPLIT_FOLDER_NAME + PRE_EVAL_FOLDER_NAME;;
  /**
   * Because it is declared above the private work_split_preEval_perModel_dir, it repeats that
   * field's parts. The result equals that field + "all-files.txt".
   */
  public static final String work_split_preEval_perModel_fileIndexAll = work_split_preEval_dir + placeholder("fieldId") + "/" + "all-files.txt";
  /**
   * With foldNum 3 this becomes "${workingFolder}work/split/pre-eval/fold3/", and the two list
   * files below sit inside it.
   */
  public static final String work_split_preEval_fold_dir = work_split_preEval_dir + foldName + "/";
  public static final String work_split_preEval_fold_trainSet = work_split_preEval_fold_dir + "trainSet.txt";
  public static final String work_split_preEval_fold_testSet = work_split_preEval_fold_dir + "testSet.txt";
  public static final String work_split_preEval_fileIndexAll = work_split_preEval_dir + "all-files.txt";
  private static final String work_split_preEval_perModel_dir = work_split_preEval_dir + placeholder("fieldId") + "/";
  /**
   * For fieldId age and foldNum 2, the train list below resolves to
   * "${workingFolder}work/split/pre-eval/age/fold2/trainSet.txt".
   */
  public static final String work_split_preEval_perModel_fold_dir = work_split_preEval_perModel_dir + foldName + "/";
  public static final String work_split_preEval_perModel_fold_trainSet = work_split_preEval_perModel_fold_dir + "trainSet.txt";
  public static final String work_split_preEval_perModel_fold_testSet = work_split_preEval_perModel_fold_dir + "testSet.txt";

  // ---------- WORK SPLIT FULL EVAL ----------

  public static final String work_split_fullEval_dir = work_split_dir + "full-" + EVAL_FOLDER_NAME;
  /**
   * "full-" plus EVAL_FOLDER_NAME forms "full-eval/", so shared folds land in
   * "${workingFolder}work/split/full-eval/fold${foldNum}/".
   */
  public static final String work_split_fullEval_fold_dir = work_split_fullEval_dir + foldName + "/";
  public static final String work_split_fullEval_fold_trainSet = work_split_fullEval_fold_dir + "trainSet.txt";
  public static final String work_split_fullEval_fold_testSet = work_split_fullEval_fold_dir + "testSet.txt";
  public static final String work_split_fullEval_fileIndexAll = work_split_fullEval_dir + "all-files.txt";
  /**
   * Per-field folders sit beside the shared fold folders under full-eval. The per-class tree at
   * work_multi_class_split_fullEval_dir uses the same parent, with ${class} in place of
   * ${fieldId}.
   */
  public static final String work_split_fullEval_perModel_dir = work_split_fullEval_dir + placeholder("fieldId") + "/";
  public static final String work_split_fullEval_perModel_fold_dir = work_split_fullEval_perModel_dir + foldName + "/";
  public static final String work_split_fullEval_perModel_fold_trainSet = work_split_fullEval_perModel_fold_dir + "trainSet.txt";
  public static final String work_split_fullEval_perModel_fold_testSet = work_split_fullEval_perModel_fold_dir + "testSet.txt";

  public static final String work_split_by_class_dir = work_split_dir + "split-by-class/";

  // ---------- WORK LANGUAGE MODEL FILES ----------

  public static final String work_languageModel_dir = work_dir + LANGUAGE_MODEL_FOLDER_NAME;
  /**
   * Nests the fold under split/full-eval/ inside the language model tree:
   * "${workingFolder}work/languageModel/split/full-eval/fold${foldNum}/".
   */
  public static final String work_languageModel_split_fullEval_perFold_dir = work_languageModel_dir + SPLIT_FOLDER_NAME +
          "full-" + EVAL_FOLDER_NAME + foldName + "/";
  /**
   * Has no experiment segment, unlike the perFold variant below, so the path is the same whatever
   * experimentId is.
   */
  public static final String work_languageModel_split_preEval_dir = work_languageModel_dir + SPLIT_FOLDER_NAME +
          PRE_EVAL_FOLDER_NAME + foldName + "/";
  public static final String work_languageModel_split_preEval_perFold_dir = work_languageModel_dir + SPLIT_FOLDER_NAME +
          PRE_EVAL_FOLDER_NAME + placeholder("experimentId") + "/" + foldName + "/";

  // ---------- WORK PRE EVAL FILES ----------

  public static final String work_preEval_dir = work_dir + PRE_EVAL_FOLDER_NAME;
  /**
   * Experiment folders are keyed by experimentId, and the fields below lay out one experiment's
   * features, config, split, folds and tokenizer folders.
   */
  public static final String work_preEval_experiment_dir = work_preEval_dir + placeholder("experimentId") + "/";
  public static final String work_preEval_language_model_dir = work_preEval_dir + "languageModel/";
  public static final String work_preEval_experiment_features_dir = work_preEval_experiment_dir + FEATURES_FOLDER_NAME;
  public static final String work_preEval_experiment_config_dir = work_preEval_experiment_dir + CONFIG_FOLDER_NAME;
  public static final String work_preEval_experiment_config_paramsFile = work_preEval_experiment_config_dir + "parameters.json";

  /**
   * Per-fold train and test lists for one experiment resolve to
   * "${workingFolder}work/pre-eval/${experimentId}/split/fold${foldNum}/trainSet.txt" and
   * testSet.txt.
   */
  private static final String work_preEval_experiment_split_dir = work_preEval_experiment_dir + SPLIT_FOLDER_NAME;
  private static final String work_preEval_experiment_split_fold_dir = work_preEval_experiment_split_dir + foldName + "/";
  public static final String work_preEval_experiment_split_fold_trainSet = work_preEval_experiment_split_fold_dir + "trainSet.txt";
  public static final String work_preEval_experiment_split_fold_testSet = work_preEval_experiment_split_fold_dir + "testSet.txt";

  /**
   * Fold work sits under folds/ rather than split/:
   * "${workingFolder}work/pre-eval/${experimentId}/folds/fold${foldNum}/".
   */
  public static final String work_preEval_experiment_fold_dir = work_preEval_experiment_dir + FOLDS_FOLDER_NAME + foldName + "/";
  public static final String work_preEval_experiment_fold_model_dir = work_preEval_experiment_fold_dir + MODEL_FOLDER_NAME;
  /**
   * Joins the language model folder directly to the fold folder, so it sits beside model/ rather
   * than inside it.
   */
  public static final String work_preEval_experiment_fold_model_languageModel_dir = work_preEval_experiment_fold_dir + LANGUAGE_MODEL_FOLDER_NAME;
  public static final String work_preEval_experiment_fold_testSetFeatures_dir = work_preEval_experiment_fold_dir + TEST_SET_FEATURES_FOLDER_NAME;
  private static final String work_preEval_experiment_fold_results_dir = work_preEval_experiment_fold_dir + RESULTS_FOLDER_NAME;
  /**
   * Statistics go under results/, but detailed/ on the next field hangs off the fold folder
   * itself, beside results/.
   */
  public static final String work_preEval_experiment_fold_results_stats_dir = work_preEval_experiment_fold_results_dir + STATISTICS_FOLDER;
  public static final String work_preEval_experiment_fold_results_detailed_dir = work_preEval_experiment_fold_dir +
          "detailed/";

  //tokenizer
  public static final String work_preEval_experiment_tokenizer_dir = work_preEval_experiment_dir + "tokenizer/";
  /**
   * Names a single file, not a folder, inside the experiment's tokenizer folder.
   */
  public static final String work_preEval_experiment_tokenizer_ids = work_preEval_experiment_tokenizer_dir + "tokenizer-ids.txt";
  public static final String work_preEval_experiment_tokenizer_statistics_dir = work_preEval_experiment_tokenizer_dir + STATISTICS_FOLDER;

  /**
   * The perModel fields repeat the experiment layout above with "${fieldId}/" inserted before the
   * experiment, e.g. "${workingFolder}work/pre-eval/${fieldId}/${experimentId}/".
   */
  public static final String work_preEval_perModel_dir = work_preEval_dir + placeholder("fieldId") + "/";
  public static final String work_preEval_perModel_experiment_dir = work_preEval_perModel_dir + placeholder("experimentId") + "/";
  public static final String work_preEval_perModel_experiment_features_dir = work_preEval_perModel_experiment_dir + FEATURES_FOLDER_NAME;
  public static final String work_preEval_perModel_experiment_config_dir = work_preEval_perModel_experiment_dir + CONFIG_FOLDER_NAME;
  public static final String work_preEval_perModel_experiment_config_paramsFile = work_preEval_perModel_experiment_config_dir + "parameters.json";

  public static final String work_preEval_perModel_experiment_split_dir = work_preEval_perModel_experiment_dir + SPLIT_FOLDER_NAME;
  private static final String work_preEval_perModel_experiment_split_fold_dir = work_preEval_perModel_experiment_split_dir + foldName + "/";
  public static final String work_preEval_perModel_experiment_split_fold_trainSet = work_preEval_perModel_experiment_split_fold_dir + "trainSet.txt";
  public static final String work_preEval_perModel_experiment_split_fold_testSet = work_preEval_perModel_experiment_split_fold_dir + "testSet.txt";

  public static final String work_preEval_perModel_experiment_fold_dir = work_preEval_perModel_experiment_dir + FOLDS_FOLDER_NAME + foldName + "/";
  public static final String work_preEval_perModel_experiment_fold_model_dir = work_preEval_perModel_experiment_fold_dir + MODEL_FOLDER_NAME;
  public static final String work_preEval_perModel_experiment_fold_model_languageModel_dir = work_preEval_perModel_experiment_fold_dir + LANGUAGE_MODEL_FOLDER_NAME;
  public static final String work_preEval_perModel_experiment_fold_testSetFeatures_dir = work_preEval_perModel_experiment_fold_dir + TEST_SET_FEATURES_FOLDER_NAME;
  private static final String work_preEval_perModel_experiment_fold_results_dir = work_preEval_perModel_experiment_fold_dir + RESULTS_FOLDER_NAME;
  public static final String work_preEval_perModel_experiment_fold_results_stats_dir = work_preEval_perModel_experiment_fold_results_dir + STATISTICS_FOLDER;
  public static final String work_preEval_perModel_experiment_fold_results_detailed_dir = work_preEval_perModel_experiment_fold_dir +
          "detailed/";

  /**
   * Has no trailing slash: it resolves to "${workingFolder}work/training-set-bytag/${fieldId}", so
   * a file name joined to it needs its own leading separator.
   */
  public static final String work_preEval_perModel_tagTrainingSet = work_training_set_bytag + placeholder("fieldId");
  public static final String work_preEval_perModel_splitPreEval = work_split_dir +
          "/per-tag/" + placeholder("fieldId") + "/";

  // ---------- WORK EVAL FILES ----------

  public static final String eval_dir = "${workingFolder}" + "work/eval/";

  /**
   * eval_dir spells out the same text as work_dir + "eval/". The shared eval tree is keyed by
   * bestExperiment alone, giving "${workingFolder}work/eval/${bestExperiment}/".
   */
  public static final String work_eval_dir = eval_dir + placeholder("bestExperiment") + "/";
  public static final String work_eval_folds_dir = work_eval_dir + FOLDS_FOLDER_NAME;
  public static final String work_eval_results_dir = work_eval_dir + RESULTS_FOLDER_NAME;
  public static final String work_eval_fold_dir = work_eval_folds_dir + foldName + "/";
  public static final String work_eval_post_processing_dir = work_eval_dir + "/post-processing/";

  /**
   * Places fieldId before bestExperiment. work_eval_submodel_best_experiment_dir further down
   * builds the same text in two steps.
   */
  public static final String work_eval_perModel_dir = eval_dir + placeholder("fieldId") + "/" + placeholder("bestExperiment") + "/";
  public static final String work_eval_perModel_folds_dir = work_eval_perModel_dir + FOLDS_FOLDER_NAME;
  public static final String work_eval_perModel_fold_dir = work_eval_perModel_folds_dir + foldName + "/";

  /**
   * Has no bestExperiment segment, so for a given field it is one folder whatever experiment is
   * chosen.
   */
  public static final String work_eval_component_register_dir = eval_dir + placeholder("fieldId") + "/component-register/";

  public static final String work_eval_fast_features_dir = work_eval_perModel_dir + "fast-features/";
  public static final String work_eval_heuristic_dir = work_eval_dir + "heuristic/";
  public static final String work_eval_perModel_search_model_dir = work_eval_perModel_dir + "select-features/";
  public static final String work_eval_perModel_feature_value_distribution_file = work_eval_perModel_dir + "filtered-features-value-distribution.json";

  public static final String work_eval_features_dir = work_eval_dir + FEATURES_FOLDER_NAME;
  public static final String work_eval_config_dir = work_eval_dir + CONFIG_FOLDER_NAME;
  public static final String work_eval_config_paramsFile = work_eval_config_dir + "parameters.json";

  private static final String work_eval_featureSplit_dir = work_eval_dir + SPLIT_FE_FOLDER_NAME;
  /**
   * Uses FOLD_NUM_FOLDER, which yields the same segment as foldName + "/". The result is
   * "${workingFolder}work/eval/${bestExperiment}/split-fe/fold${foldNum}/trainSet.txt".
   */
  public static final String work_eval_featureSplit_trainSet = work_eval_featureSplit_dir + FOLD_NUM_FOLDER + "trainSet.txt";
  public static final String work_eval_featureSplit_testSet = work_eval_featureSplit_dir + FOLD_NUM_FOLDER + "testSet.txt";

  /**
   * Sits directly in the eval folder, with no experiment or field segment.
   */
  public static final String work_eval_evalResults = eval_dir + EVALUATION_RESULTS_FOLDER_NAME;

  public static final String work_eval_auto_tagging = eval_dir + "auto-tagged/" + placeholder("fieldId") + "/";
  /**
   * Adds a "fold${foldNum}/" level beneath the per-field auto-tagged folder, e.g.
   * ".../auto-tagged/${fieldId}/fold4/" for foldNum 4.
   */
  public static final String work_eval_extended_cross_validation_auto_tagging = work_eval_auto_tagging + FOLD_NUM_FOLDER;

  public static final String work_eval_fold_testSetFeatures_dir = work_eval_fold_dir + TEST_SET_FEATURES_FOLDER_NAME;
  public static final String work_eval_fold_model_dir = work_eval_fold_dir + MODEL_FOLDER_NAME;
  public static final String work_eval_fold_languageModel_dir = work_eval_fold_dir + LANGUAGE_MODEL_FOLDER_NAME;
  public static final String work_eval_fold_results_dir = work_eval_fold_dir + RESULTS_FOLDER_NAME;
  public static final String work_eval_fold_heuristic_dir = work_eval_fold_dir + "/heuristic/";
  public static final String work_eval_fold_fast_features_dir = work_eval_fold_dir + "/fast-features/";
  public static final String work_eval_fold_detailedResults_dir = work_eval_fold_dir + "detailed_results/";
  public static final String work_eval_fold_evalResults_dir = work_eval_fold_dir + EVALUATION_RESULTS_FOLDER_NAME;

  public static final String work_eval_meta_data = eval_dir + "meta-data/";
  /**
   * A per-field metadata folder. checker_meta_data_dir below instead joins fieldId and a suffix
   * into one folder name.
   */
  public static final String work_eval_meta_data_sub_model = work_eval_meta_data + placeholder("fieldId") + "/";

  /**
   * Multi-class eval paths mirror the shared eval tree with "${class}/" inserted before
   * bestExperiment: "${workingFolder}work/eval/${class}/${bestExperiment}/".
   */
  private static final String work_multi_class_eval_dir = eval_dir + placeholder("class") + "/" + placeholder("bestExperiment") + "/";
  public static final String work_multi_class_eval_config_dir = work_multi_class_eval_dir + CONFIG_FOLDER_NAME;
  private static final String work_multi_class_eval_folds_dir = work_multi_class_eval_dir + FOLDS_FOLDER_NAME;
  public static final String work_multi_class_eval_results_dir = work_multi_class_eval_dir + RESULTS_FOLDER_NAME;
  public static final String work_multi_class_eval_fold_dir = work_multi_class_eval_folds_dir + foldName + "/";
  /**
   * Builds the same text as work_multi_class_eval_config_dir + "parameters.json".
   */
  public static final String work_multi_class_eval_config_paramsFile = work_multi_class_eval_dir + CONFIG_FOLDER_NAME + "parameters.json";

  /**
   * The literal "full-eval/" equals "full-" + EVAL_FOLDER_NAME. Per-class folders therefore share
   * "${workingFolder}work/split/full-eval/" with the per-field folders of
   * work_split_fullEval_perModel_dir, and differ only in the variable that fills the next segment.
   */
  private static final String work_multi_class_split_fullEval_dir = work_split_dir + "full-eval/" + placeholder("class") + "/";
  private static final String work_multi_class_split_fullEval_fold_dir = work_multi_class_split_fullEval_dir + foldName + "/";
  public static final String work_multi_class_split_fullEval_fold_trainSet = work_multi_class_split_fullEval_fold_dir + "trainSet.txt";
  public static final String work_multi_class_split_fullEval_fold_testSet = work_multi_class_split_fullEval_fold_dir + "testSet.txt";
  /**
   * Builds the same text as the private work_multi_class_split_fullEval_dir + "all-files.txt".
   */
  public static final String work_multi_class_split_fullEval_fileIndexAll = work_split_dir + "full-eval/" + placeholder("class") + "/" + "all-files.txt";

  /**
   * Here the class segment comes before full-eval, the reverse of the split tree:
   * ".../languageModel/split/${class}/full-eval/fold${foldNum}/".
   */
  public static final String work_multi_class_languageModel_split_fullEval_perFold_dir = work_languageModel_dir + SPLIT_FOLDER_NAME +
          placeholder("class") + "/full-" + EVAL_FOLDER_NAME + foldName + "/";
  public static final String work_multi_class_languageModel_split_preEval_perFold_dir = work_languageModel_dir + SPLIT_FOLDER_NAME +
          placeholder("class") + "/" + PRE_EVAL_FOLDER_NAME + placeholder("experimentId") + "/" + foldName + "/";

  public static final String work_multi_class_split_by_class_dir = work_split_dir + "split-by-class/" + placeholder("class") + "/";
  public static final String work_multi_class_preEval_dir = work_preEval_dir + placeholder("class") + "/";

  // ---------- WORK SPLIT PRE EVAL FILES ----------

  private static final String work_multi_class_split_preEval_dir = work_split_dir + PRE_EVAL_FOLDER_NAME + placeholder("class") + "/";
  /**
   * Declared before work_multi_class_split_preEval_fold_dir, so it repeats that path's parts. The
   * result equals that field + "trainSet.txt", e.g.
   * "${workingFolder}work/split/pre-eval/${class}/fold${foldNum}/trainSet.txt".
   */
  public static final String work_multi_class_split_preEval_fold_trainSet = work_split_dir + PRE_EVAL_FOLDER_NAME +
          placeholder("class") + "/" + foldName + "/" + "trainSet.txt";
  public static final String work_multi_class_split_preEval_fold_dir = work_multi_class_split_preEval_dir + foldName + "/";

  // ---------- WORK MULTI CLASS PRE EVAL FILES ----------

  private static final String work_multi_class_preEval_experiment_dir = work_multi_class_preEval_dir + placeholder("experimentId") + "/";
  public static final String work_multi_class_preEval_experiment_fold_dir = work_multi_class_preEval_experiment_dir + FOLDS_FOLDER_NAME + foldName + "/";
  /**
   * This parameters file sits directly in the experiment folder, with no config/ level, unlike
   * work_preEval_experiment_config_paramsFile.
   */
  public static final String work_multi_class_preEval_experiment_config_paramsFile = work_multi_class_preEval_experiment_dir + "parameters.json";


  // ---------- OUTPUT DIRS AND FILES ----------

  public static final String output_dir = "${workingFolder}output/";
  /**
   * The output tree writes "${workingFolder}" into its literal directly, so it needs the same
   * trailing slash on the substituted value as the input and work trees.
   */
  public static final String output_resources_dir = output_dir + "resources/";
  public static final String output_ref_data_dir = output_resources_dir + "ref-data/";
  public static final String output_dictionaries_dir = output_resources_dir + "dictionaries/";
  public static final String output_corrections_dir = output_resources_dir + "corrections/";

  public static final String output_model_dir = output_dir + MODEL_FOLDER_NAME;
  public static final String output_model_features_dir = output_model_dir + FEATURES_FOLDER_NAME;
  public static final String output_model_dictionaries_dir = output_model_dir + "dictionaries/";
  public static final String output_model_config_dir = output_model_dir + CONFIG_FOLDER_NAME;
  /**
   * MODEL_FOLDER_NAME is appended twice, giving "${workingFolder}output/model/model/".
   */
  public static final String output_model_modelJar_dir = output_model_dir + MODEL_FOLDER_NAME;
  public static final String output_model_languageModel_dir = output_model_dir + LANGUAGE_MODEL_FOLDER_NAME;
  public static final String output_model_heuristic_dir = output_model_dir + HEURISTIC_FOLDER_NAME;

  /**
   * Holds the text outputModelPath would return given the literal "${fieldId}". That method fills
   * in a concrete name at run time instead.
   */
  public static final String output_perModel_dir = output_dir + MODEL_FOLDER_NAME + placeholder("fieldId") + "/";
  public static final String output_perModel_config_dir = output_perModel_dir + CONFIG_FOLDER_NAME;
  public static final String output_perModel_modelJar_dir = output_perModel_dir + MODEL_FOLDER_NAME;
  public static final String output_perModel_languageModel_dir = output_perModel_dir + LANGUAGE_MODEL_FOLDER_NAME;

  public static final String output_hpoConfig_perModel_dir = output_dir + "hpo-config/" + placeholder("fieldId") + "/";
  /**
   * Sits under output/model/, the same parent as the per-field folders of output_perModel_dir.
   */
  public static final String output_model_submodels_dir = output_dir + "model/submodels/";

  private static final String output_multi_class_dir = output_dir;

  /**
   * Mirrors output_perModel_dir with ${class} in place of ${fieldId}. The jar folder on the next
   * line uses the literal "model/", the same text as MODEL_FOLDER_NAME.
   */
  private static final String output_multi_class_model_dir = output_dir + "model/" + placeholder("class") + "/";
  public static final String output_multi_class_model_modelJar_dir = output_multi_class_model_dir + "model/";
  public static final String output_multi_class_model_config_dir = output_multi_class_model_dir + CONFIG_FOLDER_NAME;
  public static final String output_multi_class_model_languageModel_dir = output_multi_class_model_dir + LANGUAGE_MODEL_FOLDER_NAME;
  public static final String output_statistics_dir = output_dir + STATISTICS_FOLDER;

  /**
   * Statistics split into final/ and raw/ trees, each with its own score-accuracy folder.
   */
  public static final String output_statistics_final_dir = output_statistics_dir + "final/";
  public static final String output_statistics_final_scoreAccuracy_dir = output_statistics_final_dir + "score-accuracy/";
  public static final String output_statistics_raw_dir = output_statistics_dir + "raw/";
  public static final String output_statistics_raw_scoreAccuracy_dir = output_statistics_raw_dir + "score-accuracy/";

  // ---------- SUB MODEL EVAL FILES ----------

  public static final String work_eval_submodel_dir = eval_dir + placeholder("fieldId") + "/";
  /**
   * Resolves to the same text as work_eval_perModel_dir:
   * "${workingFolder}work/eval/${fieldId}/${bestExperiment}/".
   */
  public static final String work_eval_submodel_best_experiment_dir = work_eval_submodel_dir + placeholder("bestExperiment") + "/";
  public static final String work_eval_submodel_outcomes_dir = work_eval_submodel_best_experiment_dir + "/outcomes/";

  /**
   * Equals work_eval_submodel_best_experiment_dir + "split-fe/", and features_all names the
   * all-files.txt inside it.
   */
  public static final String features_split_fe_dir = work_eval_submodel_dir + placeholder("bestExperiment") + "/split-fe/";
  public static final String features_all = features_split_fe_dir + "all-files.txt";

  // ---------- CHECKER EVAL FILES ----------

  private static final String checker_dir = work_eval_submodel_dir + placeholder("bestExperiment") + "/" + "checker-model" + "/";
  /**
   * Checker work lives in "${workingFolder}work/eval/${fieldId}/${bestExperiment}/checker-model/",
   * with its own split, unified, folds and model folders.
   */
  public static final String unified_files_split = checker_dir + SPLIT_FOLDER_NAME;
  public static final String unified_split_all = unified_files_split + "all-files.txt" ;

  /**
   * Per-fold lists follow the fold${foldNum} pattern, so foldNum 1 gives
   * ".../checker-model/split/fold1/trainSet.txt".
   */
  private static final String unified_split_per_fold_dir = unified_files_split + FOLD_NUM_FOLDER;
  public static final String unified_split_per_fold_train_set = unified_split_per_fold_dir + "trainSet.txt";
  public static final String unified_split_per_fold_test_set = unified_split_per_fold_dir + "testSet.txt";

  public static final String unified_dir = checker_dir + "unified/";
  public static final String checker_model_dir = checker_dir + MODEL_FOLDER_NAME;
  public static final String checker_folds_dir = checker_dir + FOLDS_FOLDER_NAME;
  /**
   * Fold folders nest as ".../checker-model/folds/fold${foldNum}/", with model/ and results/
   * inside each.
   */
  public static final String checker_per_fold_dir = checker_folds_dir + FOLD_NUM_FOLDER;

  public static final String checker_per_fold_model_dir = checker_per_fold_dir + MODEL_FOLDER_NAME;
  public static final String checker_per_fold_results_dir = checker_per_fold_dir + RESULTS_FOLDER_NAME;

  /**
   * Joins fieldId and "-checker-model" into one folder name, so fieldId age gives
   * "${workingFolder}work/eval/meta-data/age-checker-model/".
   */
  public static final String checker_meta_data_dir = work_eval_meta_data + placeholder("fieldId") + "-checker-model/";

  /**
   * Being private and empty, it leaves no way to create an instance from outside, so access goes
   * through the static members.
   */
  private ComposerDefaultConfig() {

  }

  // Wraps a variable name as a "${name}" template placeholder
  private static String placeholder(String varName) {
    // With "foldNum" this returns "${foldNum}". A null name becomes "${null}" through string
    // concatenation.
    return "${" + varName + "}";
  }

  /**
   * Builds the per-model output folder for a concrete name, matching output_perModel_dir with that
   * name in place of "${fieldId}". For example, "m1" gives "${workingFolder}output/model/m1/". The
   * working folder variable stays unresolved, and a null model becomes the text "null".
   */
  public static String outputModelPath(String model) {
    return output_dir + MODEL_FOLDER_NAME + model + "/";
  }
}
