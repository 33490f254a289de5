/*
 * Builds a classification training workflow by registering tasks, forks and subflows on the
 * inherited composer; it does not run the work itself. mainFlow normalizes a few parameters and
 * builds the shared component limits, then mainBranch picks the basic flow or the data-cleansing
 * flow from the "dataCleansing" flag. Both flows begin the same way: model info, empty-document
 * removal, the subclass's data split, reference-data copy, component registration and execution
 * parameters. The basic flow then adds optional classifier searches, forks full evaluation and
 * full training, and deletes intermediates, while the cleansing flow runs one feature pipeline on
 * the full training set and zips the result. fullEvalPerFoldPreparationFlow is handed as a
 * callback to three subcomposers, and componentLimitParameters is set in mainFlow before any
 * method that reads it is reached.
 */
package com.dorsadex.automl.search.classify.composer;

import com.dorsadex.automl.search.classify.task.SelectBestFeaturesTask;
import com.dorsadex.automl.search.heuristic.classification.MaxChiSquareFeSelectionHeuristic;
import com.dorsadex.automl.search.register.RegisterComponentsTask;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelFE;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelParametersBuilder;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelUtil;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.ClassificationAggregateAndConvertFeaturesTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.FastFeatureExtractClassificationTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.FeatureExtractClassificationTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.FeatureFilteringClassificationTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.FeatureMappingTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.datacleansing.GenerateDataCleansingFeaturesTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.SaveExperimentParamsTask;
import com.dorsadex.nlp.uima.workflow.task.extract.ClassificationExtractionParameterWriterTask;
import com.dorsadex.nlp.uima.workflow.task.info.PrintModelInfoTask;
import com.dorsadex.nlp.uima.workflow.task.util.FileUtilTask;
import com.dorsadex.nlp.uima.workflow.task.util.RemoveEmptyDocsTask;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.composer.ComponentLimitParameters;
import com.dorsadex.vds.composer.TrainingWorkflowComposer;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.ml.liblinear.CompositeClassifier;
import com.dorsadex.vds.workflow.task.hpo.EnableAllParametersTask;

import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

/**
 * Base training composer for classification models: data preparation, language model training,
 * feature extraction and selection, full evaluation and full training.
 */
public abstract class BaseClassificationSe20Composer extends TrainingWorkflowComposer {

    public static final String RETRY_LIMIT = "retryLimit";
    public static final String ONE_RETRY_LIMIT = "1";
    /**
     * Fold count used by getNumberOfFoldsForCrossValidation when no test set exists and
     * "fullEvalNumFolds" is not set.
     */
    private static final int DEFAULT_NUM_FOLDS_FULL_EVAL = 5;
    /**
     * Fallback for "maxExperimentsInParallel", passed to both the parameter-search and the
     * algorithm-search subflows.
     */
    private static final int DEFAULT_MAX_EXPERIMENTS_IN_PARALLEL = 8;
    /**
     * Default for "compressFeatures" only in fullEvalPerFoldPreparationFlow and fullTrainFlow
     * (unboxed to true); dataCleansingFlow and selectBestAlgorithm* default the same key to false
     * instead.
     */
    private static final boolean DEFAULT_COMPRESS_FEATURE = Boolean.TRUE;
    /**
     * Message of the SdkException that each of the three fold-preparation callbacks throws when
     * the preparation flow fails.
     */
    private static final String ERROR_MESSAGE_FOLD_PREPARATION = "Full eval per fold preparation flow cannot be executed";
    /**
     * Built in mainFlow from the four timeout parameters and read by every later flow method; it
     * stays null until mainFlow runs, so those methods must only be reached through mainFlow.
     */
    private ComponentLimitParameters componentLimitParameters;

    /**
     * Entry point: stores derived values into params first, since the flow methods and subflows
     * read params, then builds the limit set before branching.
     */
    @Override
    protected void mainFlow() throws Exception {
        // Stored with the ${workingFolder} placeholder unexpanded, like every path string in this
        // class; resourcesDir in the extraction tasks and copyReferenceDataToOutput use the same
        // folder.
        params.put("resourcesDirectory", "${workingFolder}output/resources/");

        // Normalizes the value to its string form in params, e.g. absent gives "10" and an Integer
        // 25 gives "25"; later methods re-read the key from composerParameters rather than from
        // this entry.
        String minFrequency = String.valueOf(params.getOrDefault("minFeaturesFrequency", 10));
        params.put("minFeaturesFrequency", minFrequency);

        // The four limits are read from composerParameters and copied unchanged into the builder
        // below.
        Integer annotationTimeoutsToBan = composerParameters.getParamAsInteger("numberOfAnnotatorTimeoutsToBan");
        Integer annotatorTimeLimit = composerParameters.getParamAsInteger("annotatorTimeLimit");
        Integer numberOfFeatureExtractorTimeoutsToBan = composerParameters.getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan");
        Integer featureExtractorTimeLimit = composerParameters.getParamAsInteger("featureExtractorTimeLimit");

        // This object is the single limit set shared by the cleansing flow, the per-fold
        // preparation, both search subflows, full eval and full train.
        componentLimitParameters = new ComponentLimitParameters()
                .annotatorTimeoutsToBan(annotationTimeoutsToBan)
                .annotatorTimeLimit(annotatorTimeLimit)
                .numberOfFeatureExtractorTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
                .featureExtractorTimeLimit(featureExtractorTimeLimit);

        // Called last so that componentLimitParameters is already assigned when the flow methods
        // read it.
        mainBranch();
    }

    /**
     * Subclasses register the data-split tasks here; both flows call it after empty-document
     * removal and before the reference-data copy. Later tasks read split output from
     * ${workingFolder}work/split/ paths such as split-by-class/ and
     * full-eval/fold${foldNum}/trainSet.txt.
     */
    protected abstract void dataPreparationBranch();

    /**
     * Checks the file system while the workflow is being composed, not when tasks run; the path is
     * <workingFolder>/input/test-set, and any existing file or folder there counts.
     */
    protected boolean isTestSetExists() {
        return Paths.get(composerParameters.getParamAsString("workingFolder"),
                "input", "test-set")
                .toFile()
                .exists();
    }

    /**
     * With a test set the evaluation uses 1 fold; otherwise "fullEvalNumFolds" applies, defaulting
     * to 5. Example: no test-set folder and no parameter gives 5; a test-set folder present gives
     * 1 whatever the parameter says.
     */
    protected int getNumberOfFoldsForCrossValidation() {
        return isTestSetExists() ? 1 : composerParameters.getParamAsInt("fullEvalNumFolds",
                DEFAULT_NUM_FOLDS_FULL_EVAL);
    }

    /**
     * Data cleansing is off unless "dataCleansing" is set to true, so the basic train-and-evaluate
     * flow is the default.
     */
    private void mainBranch() throws Exception {
        boolean dataCleansingEnabled = composerParameters.getParamAsBool("dataCleansing", false);
        if (!dataCleansingEnabled) {
            basicFlow();
        } else {
            dataCleansingFlow();
        }
    }

    /**
     * Simple train and evaluation flow
     */
    private void basicFlow() throws Exception {
        // The fixed configuration is derived from params; its classifier decides two optional
        // steps: a parameter search when a parameter grid is available, and an algorithm search
        // when it is a CompositeClassifier.
        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);
        boolean classifierParamGridAvailable = isClassifierParamGridAvailable(fixedConfigurationData.getClassifier());
        boolean classifierBestAlgorithmAvailable = fixedConfigurationData.getClassifier() instanceof CompositeClassifier;

        //Print information about generated algorithms
        addTask("Print model info", PrintModelInfoTask.class)
                .addParam("outputFolder", "${workingFolder}output/");

        // Registered ahead of dataPreparationBranch, so it targets the raw input training-set
        // before the split tasks.
        addTask("Remove empty docs", RemoveEmptyDocsTask.class)
                .addParam("documentsDir", "${workingFolder}input/training-set/");

        //data split
        dataPreparationBranch();
        // Copies optional reference data into output/resources/, the resourcesDir given to every
        // extraction task.
        copyReferenceDataToOutput();

        // Registers the component register under work_eval_component_register_dir, which the
        // fast-extraction and feature-selection tasks later read.
        preEvalBranch();
        // Appends post-processors and timeout limits to the experiment configuration before any
        // evaluation step.
        addExecutionParams();

        //Full eval branch
        if (classifierParamGridAvailable) {
            // Parameter search runs only for a classifier with a parameter grid.
            selectBestAlgorithmParam();
        }
        if (classifierBestAlgorithmAvailable) {
            // Independent of the check above, so both searches can be registered; they share the
            // subflow name "Select Best Classifier Algorithm Parameters".
            selectBestAlgorithm();
        }

        // Two-branch fork: full evaluation and full training are each built from their own method.
        addFork("Full Eval and Train").build(this::fullEvalFlow).build(this::fullTrainFlow);
        // Registered after the fork so the deletions follow both evaluation and training.
        cleanUpAndCopy();
    }

    /**
     * The first two commands carry no profile and use !{...} name patterns on model/model and
     * languageModel, listing model.jar, the feature index, normalization and statistics files, and
     * csv/dat files. The rest are tagged ExecutionProfile.PRODUCTION and target intermediates:
     * features, fast-features, work/eval, work/pre-eval, work/languageModel and
     * filtered-features.txt. The path strings, including the double slash in "output/model//",
     * match the ones the tasks write to.
     */
    private void cleanUpAndCopy() {
        addTask("CleanUp And Copy", FileUtilTask.class)
                .addParam("paramCommands",
                        FileUtilTask.commandBuilder()
                                .addCommand(FileOperation.DELETE, "${workingFolder}output/model/model/!{model\\.jar|features_index.*|features_normalization\\.data|feature-statistics\\.json|outcome-statistics\\.json}")
                                .addCommand(FileOperation.DELETE, "${workingFolder}output/model/languageModel/!{(.*\\.csv|.*\\.dat)}")
                                .addCommand(FileOperation.DELETE, "${workingFolder}output/model//features/",
                                        ExecutionProfile.PRODUCTION)
                                .addCommand(FileOperation.DELETE, "${workingFolder}output/model//fast-features/",
                                        ExecutionProfile.PRODUCTION)
                                .addCommand(FileOperation.DELETE, "${workingFolder}work/eval/",
                                        ExecutionProfile.PRODUCTION)
                                .addCommand(FileOperation.DELETE, "${workingFolder}work/pre-eval/",
                                        ExecutionProfile.PRODUCTION)
                                .addCommand(FileOperation.DELETE, "${workingFolder}work/languageModel/",
                                        ExecutionProfile.PRODUCTION)
                                .addCommand(FileOperation.DELETE, "${workingFolder}output/model/filtered-features.txt",
                                        ExecutionProfile.PRODUCTION)
                                .build());
    }

    /**
     * Execute data cleansing flow
     */
    private void dataCleansingFlow() throws Exception {
        // Reproduces the per-fold feature pipeline ((FE) tasks) as (FT) tasks on the whole input
        // training set under output/model/. It then turns the selected features into
        // data-cleansing features, zips them and deletes the model output. Unlike basicFlow it
        // never adds the algorithm search, the eval/train fork or cleanUpAndCopy.
        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);
        boolean classifierParamGridAvailable = isClassifierParamGridAvailable(fixedConfigurationData.getClassifier());

        // The folder written by (FT) Fast Feature Extract and read by the filtering and selection
        // tasks.
        String fastFeaturesDir = "${workingFolder}output/model//fast-features/";
        String configDir = "${workingFolder}output/model/config/";
        // Written by (FT) Feature Filtering and read by (FT) Select best features.
        String filteredFeaturesFile = "${workingFolder}output/model/filtered-features.txt";
        // Lies under the heuristic folder given to (FT) Select best features and is read by (FT)
        // Feature Extract to limit extraction to the selected feature hashes.
        String bestFeaturesFile = "${workingFolder}output/model//heuristic/best-features-hashes.txt";
        // Full path of the copied experiment configuration; the LM builder and both extraction
        // tasks receive this file path, not the folder.
        String configurationFile = configDir + "parameters.json";
        AutoMLDocumentParser documentParser = fixedConfigurationData.getAutoMlParser();
        // One language-model subflow is registered per extractor in this set.
        Set<LanguageModelFE<Element>> lmExtractors = LanguageModelUtil.getLanguageModelExtractors(hyperModelClass, params);
        // Defaults here are balanceWeights false, applyL2Norm true and compressFeatures false; the
        // per-fold preparation and fullTrainFlow default compressFeatures to true.
        boolean balanceWeights = composerParameters.getParamAsBool("balanceWeights", false);
        boolean applyL2Norm = composerParameters.getParamAsBool("applyL2Norm", true);
        boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", false);
        // Read directly under the same key that feeds componentLimitParameters; the other three
        // limits below come from that object.
        Integer annotatorTimeLimit = composerParameters.getParamAsInteger("annotatorTimeLimit");

        // Example: absent gives "10", then 10; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException while the flow is being composed.
        String minFrequency = String.valueOf(composerParameters.getParamOrDefault("minFeaturesFrequency", 10));
        Integer minFrequencyInt = minFrequency == null ? null : Integer.valueOf(minFrequency);

        // LM training reads the input training set and the split-by-class folder and writes under
        // output/model/languageModel/, the languageModelFolder given to both extraction tasks
        // below.
        Map<String, Object> lmParameters = new LanguageModelParametersBuilder(params)
                .inputDir("${workingFolder}input/training-set/")
                .outputDir("${workingFolder}output/model/languageModel//default/")
                .trainingSetFolder("${workingFolder}work/split/split-by-class/")
                .configDir(configurationFile)
                .build();

        // The parser is added to the built map, and the lambda below passes this same map instance
        // to every LM subflow.
        lmParameters.put("autoMLDocumentParser", documentParser);

        //Print information about generated algorithms
        addTask("Print model info", PrintModelInfoTask.class)
                .addParam("outputFolder", "${workingFolder}output/");

        addTask("Remove empty docs", RemoveEmptyDocsTask.class)
                .addParam("documentsDir", "${workingFolder}input/training-set/");

        //data split
        dataPreparationBranch();
        copyReferenceDataToOutput();

        preEvalBranch();
        addExecutionParams();

        //Full eval branch
        if (classifierParamGridAvailable) {
            selectBestAlgorithmParam();
        }

        // Places parameters.json at configurationFile; it must be registered before the LM fork
        // and the extraction tasks, which all read that file.
        addTask("(FT) Copy Param to fold", FileUtilTask.class)
                .addParam("paramCommands",
                        FileUtilTask.commandBuilder()
                                .addCommand(FileOperation.COPY, ComposerDefaultConfig.work_eval_config_dir + "/" + "parameters.json" + "->" + configurationFile)
                                .build());
        // Puts extractor-ids.txt into configDir, the feConfigFolder of the fast extraction.
        addTask("(FT) Copy Extractors ids", FileUtilTask.class)
                .addParam("paramCommands",
                        FileUtilTask.commandBuilder()
                                .addCommand(FileOperation.COPY, ComposerDefaultConfig.work_eval_config_dir + "/" + "extractor-ids.txt" + "->" + configDir + "extractor-ids.txt")
                                .build());

        // Each extractor gets a subflow named with its language model code; an empty extractor set
        // gives a fork with no branches.
        addFork("(FT) Train Language Models Flow")
                .forEach(lmExtractors, languageModelFE -> {
                    addSubFlow("(FT) LM Flow " + languageModelFE.getLanguageModelCode(), languageModelFE.getSubflowComposer(), lmParameters);
                });

        // Fast extraction over the whole input training set for expr("bestExperiment"), using the
        // component register from preEvalBranch and the limits from componentLimitParameters.
        addTask("(FT) Fast Feature Extract", new FastFeatureExtractClassificationTask.Descriptor()
                .feComponentRegistryPath(ComposerDefaultConfig.work_eval_component_register_dir)
                .feConfigFolder(configDir)
                .executionName("full-train")
                .experimentId(expr("bestExperiment"))
                .outputDir(fastFeaturesDir)
                .submodelsResultsDir("${workingFolder}input/submodels/")
                .languageModelFolder("${workingFolder}output/model/languageModel/")
                .annotatorTimeLimit(annotatorTimeLimit)
                .compressFeatures(compressFeatures)
                .documentParser(documentParser)
                .featureExtractorTimeLimit(componentLimitParameters.getFeatureExtractorTimeLimit())
                .experimentConfigurationPath(configurationFile)
                .numberOfAnnotatorTimeoutsToBan(componentLimitParameters.getAnnotatorTimeoutsToBan())
                .numberOfFeatureExtractorTimeoutsToBan(componentLimitParameters.getNumberOfFeatureExtractorTimeoutsToBan())
                .resourcesDir("${workingFolder}output/resources/")
                .trainingSetFolder("${workingFolder}input/training-set/")
        );

        // Reads the fast features and writes filteredFeaturesFile, applying the minimum frequency
        // parsed above.
        addTask("(FT) Feature Filtering",
                new FeatureFilteringClassificationTask.Descriptor()
                        .fastFeaturesFolder(fastFeaturesDir)
                        .filteredFeaturesFile(filteredFeaturesFile)
                        .minFeaturesFrequency(minFrequencyInt));

        //feature selection
        addTask("(FT) Select best features", new SelectBestFeaturesTask.Descriptor()
                .configPath(configDir)
                .componentRegisterPath(ComposerDefaultConfig.work_eval_component_register_dir)
                .compressFeatures(compressFeatures)
                .balanceWeights(balanceWeights)
                .applyL2Norm(applyL2Norm)
                .featuresFolder(fastFeaturesDir)
                .filteredFeaturesFile(filteredFeaturesFile)
                .heuristicOutputPath("${workingFolder}output/model//heuristic/")
                .bestExtractorsIdsOutputPath("${workingFolder}output/model//heuristic/extractors-id-best.txt")
                .classificationHeuristic(new MaxChiSquareFeSelectionHeuristic()));
        // Full extraction restricted to the hashes in bestFeaturesFile, written to
        // output/model//features/.
        addTask("(FT) Feature Extract", new FeatureExtractClassificationTask.Descriptor()
                .submodelsResultsDir("${workingFolder}input/submodels/")
                .experimentId(expr("bestExperiment"))
                .languageModelFolder("${workingFolder}output/model/languageModel/")
                .outputDir("${workingFolder}output/model//features/")
                .annotatorTimeLimit(annotatorTimeLimit)
                .compressFeatures(compressFeatures)
                .documentParser(documentParser)
                .bestFeatureHashesFile(bestFeaturesFile)
                .experimentConfigurationPath(configurationFile)
                .featureExtractorTimeLimit(componentLimitParameters.getFeatureExtractorTimeLimit())
                .numberOfAnnotatorTimeoutsToBan(componentLimitParameters.getAnnotatorTimeoutsToBan())
                .numberOfFeatureExtractorTimeoutsToBan(componentLimitParameters.getNumberOfFeatureExtractorTimeoutsToBan())
                .resourcesDir("${workingFolder}output/resources/")
                .trainingSetFolder("${workingFolder}input/training-set/"));

        // Builds data-cleansing features from the full features with the norms file written into
        // the heuristic folder by selection.
        addTask("Generate Features For Data Cleansing", new GenerateDataCleansingFeaturesTask.Descriptor()
                .featuresFolder("${workingFolder}output/model//features/")
                .outputFolder("${workingFolder}output/features/default/")
                .l2Norm("${workingFolder}output/model//heuristic/best-features-norms.csv"));

        // Archives the whole output/features folder into output/features.zip; it must come before
        // the cleanup below, which deletes that folder.
        addTask("Zip data cleansing features", StandardTasks.FileUtil.zipDir("${workingFolder}output/features",
                "${workingFolder}output/features.zip"));

        // Deletes output/features, output/model and output/resources without a profile, so among
        // these only features.zip is left. The per-model jar folder is cleared except model.jar
        // and feature index/normalization files, and work folders and the filtered list are
        // removed only under PRODUCTION.
        addTask("CleanUp Data Cleansing results", FileUtilTask.class)
                .addParam("paramCommands",
                        FileUtilTask.commandBuilder()
                                .addCommand(FileOperation.DELETE, "${workingFolder}output/features/")
                                .addCommand(FileOperation.DELETE, "${workingFolder}output/model/")
                                .addCommand(FileOperation.DELETE, "${workingFolder}output/resources/")
                                .addCommand(FileOperation.DELETE, ComposerDefaultConfig.output_perModel_modelJar_dir
                                        + "!{model\\.jar|features_index.*|features_normalization\\.data}")
                                .addCommand(FileOperation.DELETE, "${workingFolder}work/eval/",
                                        ExecutionProfile.PRODUCTION)
                                .addCommand(FileOperation.DELETE, "${workingFolder}work/pre-eval/",
                                        ExecutionProfile.PRODUCTION)
                                .addCommand(FileOperation.DELETE, "${workingFolder}work/languageModel/",
                                        ExecutionProfile.PRODUCTION)
                                .addCommand(FileOperation.DELETE, "${workingFolder}output/model/filtered-features.txt",
                                        ExecutionProfile.PRODUCTION)
                                .build());

    }

    /**
     * Four COPY_OPTIONAL copies into output/resources/: ref-data, dictionaries and corrections
     * keep their own subfolder, while input/resources is copied into the root of
     * output/resources/.
     */
    private void copyReferenceDataToOutput() {
        addTask("Copy Reference Data to Output", StandardTasks.FileUtil.execute(
                FileOperation.COPY_OPTIONAL, "${workingFolder}input/ref-data/->${workingFolder}output/resources/ref-data/",
                FileOperation.COPY_OPTIONAL, "${workingFolder}input/dictionaries/->${workingFolder}output/resources/dictionaries/",
                FileOperation.COPY_OPTIONAL, "${workingFolder}input/corrections/->${workingFolder}output/resources/corrections/",
                FileOperation.COPY_OPTIONAL, "${workingFolder}input/resources/->${workingFolder}output/resources/"
        ));
    }

    /**
     * Registers three tasks in order: enable all configuration parameters into work/eval/default,
     * save the experiment parameters to work_eval_config_paramsFile, then register components from
     * work_eval_config_dir into work_eval_component_register_dir for later extraction.
     */
    private void preEvalBranch() {
        addTask("Enable all params from configuration", EnableAllParametersTask.class)
                .addParam("outputDir", "${workingFolder}work/eval/default");

        addTask("Save Exp. Params",
                SaveExperimentParamsTask.descriptor()
                        .outputFile(ComposerDefaultConfig.work_eval_config_paramsFile));

        //resource management
        addTask("Store components into the register", new RegisterComponentsTask.Descriptor()
                .configPath(ComposerDefaultConfig.work_eval_config_dir)
                .outputPath(ComposerDefaultConfig.work_eval_component_register_dir));
    }

    /**
     * Recomputes the fixed configuration from params and passes the classifier, limits, a
     * parallelism cap (default 8) and the fold count from getNumberOfFoldsForCrossValidation. The
     * per-fold preparation is passed as a callback, so the subcomposer decides when its tasks are
     * registered.
     */
    private void selectBestAlgorithmParam() throws Exception {
        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(this.params);
        Classifier classifier = fixedConfigurationData.getClassifier();
        boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", false);
        AutoMLDocumentParser documentParser = fixedConfigurationData.getAutoMlParser();
        int maxParallelExperiments = composerParameters.getParamAsInt("maxExperimentsInParallel", DEFAULT_MAX_EXPERIMENTS_IN_PARALLEL);
        int numberOfFoldsForCrossValidation = getNumberOfFoldsForCrossValidation();

        addSubFlow("Select Best Classifier Algorithm Parameters",
                new ClassificationBestAlgorithmParamFinderSubComposer.AlgorithmParamsBuilder()
                        .classifier(classifier)
                        .compressFeatures(compressFeatures)
                        .documentParser(documentParser)
                        .componentLimitParameters(componentLimitParameters)
                        .maxParallelExperiments(maxParallelExperiments)
                        .numberOfFoldsForCrossValidation(numberOfFoldsForCrossValidation)
                        .fullEvalPerFoldPreparationFlow(() -> {
                            // Any exception from the preparation flow is replaced by an
                            // SdkException carrying the shared message.
                            try {
                                fullEvalPerFoldPreparationFlow();
                            } catch (Exception e) {
                                throw new SdkException(ERROR_MESSAGE_FOLD_PREPARATION);
                            }
                        })
                        .build(),
                this.params);
    }

    /**
     * Same inputs as selectBestAlgorithmParam, but built with the algorithm-finder subcomposer; it
     * runs only for a CompositeClassifier.
     */
    private void selectBestAlgorithm() throws Exception {
        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(this.params);
        Classifier classifier = fixedConfigurationData.getClassifier();
        boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", false);
        AutoMLDocumentParser documentParser = fixedConfigurationData.getAutoMlParser();
        int maxParallelExperiments = composerParameters.getParamAsInt("maxExperimentsInParallel", DEFAULT_MAX_EXPERIMENTS_IN_PARALLEL);
        int numberOfFoldsForCrossValidation = getNumberOfFoldsForCrossValidation();

        addSubFlow("Select Best Classifier Algorithm Parameters",
                new ClassificationBestAlgorithmFinderSubComposer.BestAlgorithmBuilder()
                        .classifier(classifier)
                        .compressFeatures(compressFeatures)
                        .documentParser(documentParser)
                        .componentLimitParameters(componentLimitParameters)
                        .maxParallelExperiments(maxParallelExperiments)
                        .numberOfFoldsForCrossValidation(numberOfFoldsForCrossValidation)
                        .fullEvalPerFoldPreparationFlow(() -> {
                            // Same wrapping as in the parameter search: a failure becomes
                            // SdkException with the shared message.
                            try {
                                fullEvalPerFoldPreparationFlow();
                            } catch (Exception e) {
                                throw new SdkException(ERROR_MESSAGE_FOLD_PREPARATION);
                            }
                        })
                        .build(),
                this.params);
    }

    /**
     * Collects post-processors and statistics calculators from the inherited getters, the test-set
     * flag, "partOfEnsemble" (default false) and both classifier flags. The flags let the
     * subcomposer know which optional searches basicFlow registered.
     */
    private void fullEvalFlow() throws Exception {
        String postProcessorsConfiguration = getPostProcessors();
        String statisticsCalculators = getStatisticsCalculators();
        boolean isTestSetExists = isTestSetExists();
        boolean isEnsembleSubModel = composerParameters.getParamAsBool("partOfEnsemble", false);
        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(this.params);
        AutoMLDocumentParser documentParser = fixedConfigurationData.getAutoMlParser();
        Classifier classifier = fixedConfigurationData.getClassifier();
        boolean classifierParamGridAvailable = isClassifierParamGridAvailable(classifier);
        int numberOfFoldsForCrossValidation = getNumberOfFoldsForCrossValidation();

        addSubFlow("Full Eval Flow",
                new ClassificationFullEvalModelSubComposer.Builder()
                        .documentParser(documentParser)
                        .numberOfFoldsForCrossValidation(numberOfFoldsForCrossValidation)
                        .ensembleSubModel(isEnsembleSubModel)
                        .statisticsCalculators(statisticsCalculators)
                        .testSetExists(isTestSetExists)
                        .postProcessorsConfiguration(postProcessorsConfiguration)
                        .componentLimitParameters(componentLimitParameters)
                        .classifierParamGridAvailable(classifierParamGridAvailable)
                        .classifierBestAlgorithmAvailable(classifier instanceof CompositeClassifier)
                        .fullEvalPerFoldPreparationFlow(() -> {
                            // A failure in the per-fold preparation becomes SdkException with the
                            // shared message.
                            try {
                                fullEvalPerFoldPreparationFlow();
                            } catch (Exception e) {
                                throw new SdkException(ERROR_MESSAGE_FOLD_PREPARATION);
                            }
                        })
                        .build(),
                this.params);
    }

    /**
     * Per-fold version of the (FT) pipeline in dataCleansingFlow. It copies the configuration into
     * the fold, trains language models on the fold's train set, then runs fast extraction,
     * filtering, selection, restricted extraction and aggregation into the fold model folder.
     * Paths built from ComposerDefaultConfig fold constants and ${foldNum} keep each fold's files
     * apart.
     */
    private void fullEvalPerFoldPreparationFlow() throws Exception {
        // Same parsing as in dataCleansingFlow: absent gives 10, and a non-numeric value throws
        // NumberFormatException.
        String minFrequency = String.valueOf(composerParameters.getParamOrDefault("minFeaturesFrequency", 10));
        Integer minFrequencyInt = minFrequency == null ? null : Integer.valueOf(minFrequency);

        boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        String foldFeaturesDir = ComposerDefaultConfig.work_eval_fold_dir + "/features/";
        // The ${foldNum} placeholder stays in the string, so one registered task serves whichever
        // fold is being prepared.
        String trainSetForTrain = "${workingFolder}work/split/full-eval/fold${foldNum}/trainSet.txt";
        String languageModelFolder = ComposerDefaultConfig.work_languageModel_split_fullEval_perFold_dir;
        String foldConfigDir = ComposerDefaultConfig.work_eval_fold_dir + "/config/";
        String foldModelFolder = ComposerDefaultConfig.work_eval_fold_dir + "train/model/";
        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);
        AutoMLDocumentParser documentParser = fixedConfigurationData.getAutoMlParser();
        String filteredFeaturesFile = ComposerDefaultConfig.work_eval_fold_dir + "filtered-features.txt";
        String bestFeaturesFile = ComposerDefaultConfig.work_eval_fold_heuristic_dir + "best-features-hashes.txt";

        // Copies parameters.json into the fold's config folder, which the LM parameters and both
        // extraction tasks read.
        addTask("(FE) Copy Param to fold",
                FileUtilTask.class)
                .addParam("paramCommands",
                        FileUtilTask.commandBuilder()
                                .addCommand(FileOperation.COPY, ComposerDefaultConfig.work_eval_config_dir + "/" + "parameters.json" + "->" + foldConfigDir + "parameters.json")
                                .build());
        // Puts extractor-ids.txt next to the fold's parameters.json, the folder given as
        // feConfigFolder.
        addTask("(FE) Copy Extractors ids", FileUtilTask.class)
                .addParam("paramCommands",
                        FileUtilTask.commandBuilder()
                                .addCommand(FileOperation.COPY, ComposerDefaultConfig.work_eval_config_dir + "/" + "extractor-ids.txt" + "->" + foldConfigDir + "extractor-ids.txt")
                                .build());
        // The same extractor set as the other flows, trained here on the fold's split data instead
        // of the full training set.
        Set<LanguageModelFE<Element>> lmExtractors = LanguageModelUtil.getLanguageModelExtractors(hyperModelClass, params);

        Map<String, Object> lmParameters = new LanguageModelParametersBuilder(params)
                .inputDir(ComposerDefaultConfig.work_split_fullEval_fold_trainSet)
                .outputDir(languageModelFolder + "/default/")
                .trainingSetFolder(ComposerDefaultConfig.work_split_fullEval_fold_dir)
                .configDir(foldConfigDir + "parameters.json")
                .build();

        // One map instance carries the parser to every fold LM subflow.
        lmParameters.put("autoMLDocumentParser", documentParser);

        // One LM subflow per extractor; they write under languageModelFolder, which both fold
        // extraction tasks read.
        addFork("(FE) Train Language Models Flow")
                .forEach(lmExtractors, languageModelFE -> {
                    addSubFlow("(FE) LM Flow " + languageModelFE.getLanguageModelCode(), languageModelFE.getSubflowComposer(), lmParameters);
                });

        // All four limits come from componentLimitParameters; executionName uses foldName so
        // output is kept per fold.
        addTask("(FE) Fast Feature Extract",
                new FastFeatureExtractClassificationTask.Descriptor()
                        .feComponentRegistryPath(ComposerDefaultConfig.work_eval_component_register_dir)
                        .feConfigFolder(foldConfigDir)
                        .annotatorTimeLimit(componentLimitParameters.getAnnotatorTimeLimit())
                        .compressFeatures(compressFeatures)
                        .documentParser(documentParser)
                        .executionName(ComposerDefaultConfig.foldName)
                        .featureExtractorTimeLimit(componentLimitParameters.getFeatureExtractorTimeLimit())
                        .submodelsResultsDir("${workingFolder}input/submodels/")
                        .experimentId(expr("bestExperiment"))
                        .experimentConfigurationPath(foldConfigDir + "parameters.json")
                        .languageModelFolder(languageModelFolder)
                        .numberOfAnnotatorTimeoutsToBan(componentLimitParameters.getAnnotatorTimeoutsToBan())
                        .numberOfFeatureExtractorTimeoutsToBan(componentLimitParameters.getNumberOfFeatureExtractorTimeoutsToBan())
                        .outputDir(ComposerDefaultConfig.work_eval_fold_fast_features_dir)
                        .resourcesDir("${workingFolder}output/resources/")
                        .trainingSetFolder(trainSetForTrain)
        );

        //feature filtering
        addTask("(FE) Feature Filtering",
                new FeatureFilteringClassificationTask.Descriptor()
                        .fastFeaturesFolder(ComposerDefaultConfig.work_eval_fold_fast_features_dir)
                        .filteredFeaturesFile(filteredFeaturesFile)
                        .minFeaturesFrequency(minFrequencyInt));

        //feature selection
        addTask("(FE) Select best features", new SelectBestFeaturesTask.Descriptor()
                .configPath(foldConfigDir)
                .componentRegisterPath(ComposerDefaultConfig.work_eval_component_register_dir)
                .compressFeatures(compressFeatures)
                .balanceWeights(composerParameters.getParamAsBool("balanceWeights", false))
                .applyL2Norm(composerParameters.getParamAsBool("applyL2Norm", true))
                .featuresFolder(ComposerDefaultConfig.work_eval_fold_fast_features_dir)
                .filteredFeaturesFile(filteredFeaturesFile)
                .heuristicOutputPath(ComposerDefaultConfig.work_eval_fold_heuristic_dir)
                .bestExtractorsIdsOutputPath(ComposerDefaultConfig.work_eval_fold_heuristic_dir + "extractors-id-best.txt")
                .classificationHeuristic(new MaxChiSquareFeSelectionHeuristic()));


        // Extraction restricted to bestFeaturesFile, written by selection into
        // work_eval_fold_heuristic_dir.
        addTask("(FE) Feature Extract", new FeatureExtractClassificationTask.Descriptor()
                .submodelsResultsDir("${workingFolder}input/submodels/")
                .executionName(ComposerDefaultConfig.foldName)
                .experimentId(expr("bestExperiment"))
                .languageModelFolder(languageModelFolder)
                .outputDir(foldFeaturesDir)
                .annotatorTimeLimit(componentLimitParameters.getAnnotatorTimeLimit())
                .compressFeatures(compressFeatures)
                .documentParser(documentParser)
                .experimentConfigurationPath(foldConfigDir + "parameters.json")
                .bestFeatureHashesFile(bestFeaturesFile)
                .featureExtractorTimeLimit(componentLimitParameters.getFeatureExtractorTimeLimit())
                .numberOfAnnotatorTimeoutsToBan(componentLimitParameters.getAnnotatorTimeoutsToBan())
                .numberOfFeatureExtractorTimeoutsToBan(componentLimitParameters.getNumberOfFeatureExtractorTimeoutsToBan())
                .resourcesDir("${workingFolder}output/resources/")
                .trainingSetFolder(trainSetForTrain));

        // Combines the fold's features with the norms file written by selection into the fold
        // model folder.
        addTask("(FE) Aggregate And Convert", new ClassificationAggregateAndConvertFeaturesTask.Descriptor()
                .l2NormFile(ComposerDefaultConfig.work_eval_fold_heuristic_dir + "best-features-norms.csv")
                .experimentId(expr("bestExperiment"))
                .featuresFolder(foldFeaturesDir)
                .modelFolder(foldModelFolder)
                .compressFeatures(compressFeatures));

        // Adds the feature-name mapping task only when the "executionProfile" entry in params
        // equals ExecutionProfile.DEBUG.
        if (ExecutionProfile.DEBUG.equals(params.get("executionProfile"))) {
            addTask("(FE) Save feature name to name hash and index mapping",
                    new FeatureMappingTask.Descriptor()
                            .modelFolder(foldModelFolder)
                            .featuresFolder(foldFeaturesDir)
            );
        }
    }


    /**
     * Collects settings from composerParameters and the configuration and hands them to the
     * full-train subcomposer. compressFeatures defaults to true here and minFrequency is parsed as
     * in the other flows.
     */
    private void fullTrainFlow() throws Exception {
        String minFrequency = String.valueOf(composerParameters.getParamOrDefault("minFeaturesFrequency", 10));
        Integer minFrequencyInt = minFrequency == null ? null : Integer.valueOf(minFrequency);
        boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(this.params);
        AutoMLDocumentParser documentParser = fixedConfigurationData.getAutoMlParser();
        boolean classifierParamGridAvailable = isClassifierParamGridAvailable(fixedConfigurationData.getClassifier());
        boolean classifierBestAlgorithmAvailable = fixedConfigurationData.getClassifier() instanceof CompositeClassifier;
        Set<LanguageModelFE<Element>> lmExtractors = LanguageModelUtil.getLanguageModelExtractors(hyperModelClass, params);
        boolean balanceWeights = composerParameters.getParamAsBool("balanceWeights", false);
        boolean applyL2Norm = composerParameters.getParamAsBool("applyL2Norm", true);
        // Looked up through getParameterValue over the configuration data and composer parameters;
        // it is false when no value is found.
        boolean enableFeatureImportanceExplanation = ParameterConvertionUtils.getAsBoolean(getParameterValue(configuration.getConfigurationData(), composerParameters, "enableFeatureImportanceExplanation"), false);
        // An absent count becomes null through orElse(null).
        Integer featureImportanceCount = ParameterConvertionUtils.getAsInteger(getParameterValue(configuration.getConfigurationData(), composerParameters, "featureImportanceCount"))
                .orElse(null);

        addSubFlow("Full Train Flow", new ClassificationFullTrainModelSubComposer.Builder()
                .minFrequency(minFrequencyInt)
                .documentParser(documentParser)
                .componentLimitParameters(componentLimitParameters)
                .compressFeatures(compressFeatures)
                .classifierParamGridAvailable(classifierParamGridAvailable)
                .balanceWeights(balanceWeights)
                .applyL2Norm(applyL2Norm)
                .lmExtractors(lmExtractors)
                .enableFeatureImportanceExplanation(enableFeatureImportanceExplanation)
                .featureImportanceCount(featureImportanceCount)
                .build(), this.params);
        // Copies best.algorithm.config only when the algorithm search was registered;
        // COPY_OPTIONAL lets a missing source pass.
        if (classifierBestAlgorithmAvailable) {
            addTask("(FT) Copy best algorithm params", StandardTasks.FileUtil.execute(
                    FileOperation.COPY_OPTIONAL, ComposerDefaultConfig.work_best_algorithm_classification_dir + "best.algorithm.config" + " -> " + "${workingFolder}output/model/" + "best.algorithm.config"
            ));
        }
    }

    /**
     * Writes the post-processors and the four raw timeout parameters into the experiment
     * configuration; the values come directly from composerParameters, not from
     * componentLimitParameters.
     */
    private void addExecutionParams() {
        String postProcessorsConfiguration = getPostProcessors();
        addTask("Append Execution params to experiment configuration", new ClassificationExtractionParameterWriterTask.Descriptor()
                .processorsData(postProcessorsConfiguration)
                .annotatorTimeLimit(composerParameters.getParamAsInteger("annotatorTimeLimit"))
                .numberOfAnnotatorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                .featureExtractorTimeLimit(composerParameters.getParamAsInteger("featureExtractorTimeLimit"))
                .numberOfFeatureExtractorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan")));
    }
}
