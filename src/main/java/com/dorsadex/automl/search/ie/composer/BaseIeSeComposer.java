/*
 * Builds a training workflow for information-extraction sub-models by adding tasks, subflows,
 * forks and choices through the inherited composer, reading settings from the inherited
 * composerParameters, params, configuration and hypermodel. mainFlow picks one of two paths from
 * the "dataCleansing" parameter: the basic flow trains and evaluates every child field, while the
 * data-cleansing flow hands the same settings to a feature-generation sub-composer. In the basic
 * flow a shared preparation step runs first, then a fork starts one subprocess per child field,
 * then statistics, metadata, saving, score-accuracy training, packaging and cleanup steps follow
 * in that order. Subclasses plug into both paths through abstract hooks that are passed on as
 * method references to the sub-composers. Later steps read folders that cleanup steps delete, so
 * the order of the add calls matters.
 */
package com.dorsadex.automl.search.ie.composer;

import com.dorsadex.automl.model.info.StatisticsType;
import com.dorsadex.automl.search.ie.composer.datacleansing.DataCleansingFeatureGeneratorSubComposer;
import com.dorsadex.automl.search.ie.composer.submodel.CheckerModelSubComposer;
import com.dorsadex.automl.search.ie.composer.submodel.IeFullEvalModelSubComposer;
import com.dorsadex.automl.search.ie.composer.submodel.IeFullTrainModelSubComposer;
import com.dorsadex.automl.search.ie.composer.submodel.SubModelTrainingPreparatorSubComposer;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfBIESOTagsBidirectionalProcessor;
import com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfBIESOTagsProcessor;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.MetaDataCompositeTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.WriteIeFeatureImportanceLiblinearTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.accuracy.TrainScoreAccuracyModelTask;
import com.dorsadex.nlp.uima.workflow.task.datacleansing.GenerateDataCleansingFeaturesTask;
import com.dorsadex.nlp.uima.workflow.task.historical.HistoricalDataTask;
import com.dorsadex.nlp.uima.workflow.task.info.IePrintExtendedModelInfoTask;
import com.dorsadex.nlp.uima.workflow.task.info.PrintMetaInfoTask;
import com.dorsadex.nlp.uima.workflow.task.tag.CheckTrainingSetTask;
import com.dorsadex.nlp.uima.workflow.task.util.FileUtilTask;
import com.dorsadex.nlp.uima.workflow.task.util.SaveParameterToFileTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.execution.ExecutionType;
import com.dorsadex.vds.composer.TrainingWorkflowComposer;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.statistics.CalculateIeStatisticsTask;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.ml.liblinear.CompositeClassifier;
import com.dorsadex.vds.sdk.model.nlp.generic.HistoricalTaskConfigurationContext;
import com.dorsadex.vds.sdk.nlp.component.statistics.StatisticsEvaluationType;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.util.ProcessVariableUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

/**
 * Concrete subclasses supply the feature-extraction, heuristic, aggregation, extended-statistics
 * and execution-pipeline hooks. This class decides where and how often each hook is called.
 */
public abstract class BaseIeSeComposer extends TrainingWorkflowComposer {

    /**
     * Fallback fold counts for the "preEvalNumFolds" and "fullEvalNumFolds" parameters. Each is
     * passed to ModelConfigurationUtils together with params, so the final fold count can differ
     * from these values.
     */
    protected static final int DEFAULT_NUM_FOLDS_PRE_EVAL = 5;
    protected static final int DEFAULT_NUM_FOLDS_FULL_EVAL = 5;
    /**
     * Boolean.TRUE is unboxed here, so the constant is simply true. It is the fallback when
     * "compressFeatures" is not set.
     */
    protected static final boolean DEFAULT_COMPRESS_FEATURE = Boolean.TRUE;
    protected static final int DEFAULT_SEARCH_ENGINE_FE_LIMIT = 50;

    /**
     * Fallback for "maxExperimentsInParallel". It is only forwarded to the sub-composers and not
     * used to limit any fork in this class.
     */
    private static final int DEFAULT_MAX_EXPERIMENTS_IN_PARALLEL = 8;

    /**
     * Entry point. The "dataCleansing" parameter defaults to false, so the basic training flow
     * runs unless that parameter is explicitly enabled.
     */
    public void mainFlow() throws Exception {
        boolean dataCleansingEnabled = composerParameters.getParamAsBool("dataCleansing", false);

        if (!dataCleansingEnabled) {
            basicFlow();
        } else {
            dataCleansingFlow();
        }
    }


    /**
     * Adds the complete train, evaluate and package pipeline. Tasks are added in the written
     * order, and the final cleanUp call deletes folders that several earlier steps read from.
     */
    private void basicFlow() throws Exception {
        // This decides whether evaluation reads input/test-set/ or input/training-set/, both for
        // the statistics task and for the metadata task. It also feeds getStatisticsType, which
        // chooses TEST_SET or CV when extended cross-validation is off.
        boolean testSetExists = ModelConfigurationUtils.testSetExists(params);

        String postProcessorsConfiguration = getPostProcessors();
        String statisticsCalculators = getStatisticsCalculators();

        List<FieldInfo> fields = getFieldInfo();
        // The per-field fork, the metadata task, the ensemble step and the score-accuracy fork all
        // iterate over these child fields. The preparation, statistics and model-info steps
        // instead receive the top-level field list.
        List<FieldInfo> childFields = FieldInfoUtils.getAllChildren(fields);

        // Nothing writes to this folder here; it is only zipped further down. It sits under
        // work/eval/, which cleanUp deletes under the PRODUCTION profile.
        String modelResultsDir = "${workingFolder}work/eval/meta-data/_model-results/";
        String testFilesDir = testSetExists ? "${workingFolder}input/test-set/" : "${workingFolder}input/training-set/";

        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);
        AutoMLDocumentParser documentParser = fixedConfigurationData.getAutoMlParser();

        // When "fieldsInParallel" is absent, Integer.MAX_VALUE leaves the sub-model fork
        // effectively unthrottled.
        int maxParallelFields = composerParameters.getParamAsInt("fieldsInParallel", Integer.MAX_VALUE);
        Collection<String> ensembleSubModelIds = composerParameters.getParamAsStringCollection("ensembleSubModelsIds");
        boolean useTokenizers = composerParameters.getParamAsBool("useTokenizers", false);
        List<IPreprocessor> preProcessors = configuration.getConfigurationData().getPreProcessors();


        // Raw cast from the untyped params map. A value that is not a String throws
        // ClassCastException, and a missing key yields null.
        String hyperModelClass = (String) params.get("hyperModelClass");

        addSubFlow("Prepare model training", new IePreEvalSubComposer.Builder()
                .fields(fields)
                .ensembleSubModelIds(ensembleSubModelIds)
                .documentParser(documentParser)
                .useTokenizers(useTokenizers)
                .preProcessors(preProcessors)
                .hyperModelClassName(hyperModelClass)
                .build(), params);


        // Adds a task only when the "historicalData" parameter is set. Otherwise nothing is added
        // and the flow continues straight to the extension point.
        gatherHistoricalData();

        performHistoricalTasks();

            // One subprocess per child field, built by subModelFlow. At most maxParallelFields of
            // them run at once.
            addFork("SubModel Flow")
                    .maxSimultaneous(maxParallelFields)
                    .forEach(childFields, (FieldInfo field) -> subModelFlow(field));


        // Uses the same input folder choice as testFilesDir. Raw statistics are forced on, and
        // results go to output/ with evaluation metadata read from work/eval/meta-data/.
        addTask("Calculate custom statistics and Post-Process",
                new CalculateIeStatisticsTask.Descriptor()
                        .fields(fields)
                        .documentParser(documentParser)
                        .inputDir(testSetExists ? "${workingFolder}input/test-set/" : "${workingFolder}input/training-set/")
                        .outputDir("${workingFolder}output/")
                        .postProcessorsConfiguration(postProcessorsConfiguration)
                        .statisticsCalculators(statisticsCalculators)
                        .calculateRawStatistics(true)
                        .resourcesDir("${workingFolder}output/resources/")
                        .evalMetaDataDir("${workingFolder}work/eval/meta-data/"));


        addTask("Meta Data Output Builder", new MetaDataCompositeTask.Descriptor()
                .testSetFolder(testFilesDir)
                .fields(childFields)
                .parser(documentParser)
                .evalMetaDataDir("${workingFolder}work/eval/meta-data/"));


        // The ensemble execution subflow is added only when the "partOfEnsemble" parameter is
        // true, which defaults to false.
        if (composerParameters.getParamAsBool("partOfEnsemble", false)) {
            addSubFlow("Ensemble SubModel Execute", new EnsembleSubModelExecutionSubComposer(childFields, documentParser), params);
        }

        addTask("Save best experiment", StandardTasks.Experiment.saveBest("combined-results", "${workingFolder}output/"));

        // Writes the "fields" parameter value, the same JSON that getFieldInfo parses, into the
        // model output folder.
        addTask("Save fields json to file", new SaveParameterToFileTask.Builder()
                .parameterName("fields")
                .outputFile("${workingFolder}output/model/fields.json")
                .build()
        );

        // Reads each child field's CSV from output/statistics/final/score-accuracy/. cleanUp
        // deletes that folder under the PRODUCTION profile, so this fork must be added before
        // cleanUp. Unlike the sub-model fork, it sets no maxSimultaneous limit.
        addFork("Train Score Accuracy SubModel Flow")
                .forEach(childFields, (FieldInfo field) -> trainScoreAccuracyModelFlow(field));

        // Must come before cleanUp, which deletes both work/eval/ (the zip source) and, under
        // PRODUCTION, the zip itself.
        addTask("Zip model results", StandardTasks.FileUtil.zipDir(modelResultsDir, "${workingFolder}output/model-results.zip"));

        // Copying uses COPY_OPTIONAL, not COPY, so a run without input/resources/lookup/ is
        // treated as optional for this step.
        addTask("Copy resources to output dir",
                StandardTasks.FileUtil.execute(
                        FileOperation.COPY_OPTIONAL,
                        "${workingFolder}input/resources/lookup/ -> ${workingFolder}output/model/resources/lookup/"));

        // The folder suffix is VALUE_BASED.name().toLowerCase(), which gives "value_based". The
        // document counts come from the training-set-bytag folder, which cleanUp removes for
        // non-LOCAL runs, so this task must stay ahead of cleanUp.
        addTask("Print extended model information", new IePrintExtendedModelInfoTask.IeDescriptor()
                .fields(fields)
                .outputFolder("${workingFolder}output/")
                .statisticsType(getStatisticsType(testSetExists))
                .statisticsFolder("${workingFolder}output/statistics/final/" + StatisticsEvaluationType.VALUE_BASED.name().toLowerCase())
                .numberOfDocumentsByTargetFileName("${workingFolder}work/training-set-bytag/_number_of_documents_by_field"));

        // Added last because it deletes input/, the split and bytag folders, and most of
        // work/eval/.
        cleanUp();
    }

    /**
     * Reads the same tuning parameters, with the same defaults, as subModelFlow. It then passes
     * them, plus this class's hooks as method references, to a single feature-generation
     * sub-composer. This path adds no statistics, saving or cleanup steps.
     */
    protected void dataCleansingFlow() throws Exception {
        List<FieldInfo> fields = getFieldInfo();

        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);
        AutoMLDocumentParser documentParser = fixedConfigurationData.getAutoMlParser();
        List<IPreprocessor> preProcessors = configuration.getConfigurationData().getPreProcessors();
        int maxParallelFields = composerParameters.getParamAsInt("fieldsInParallel", Integer.MAX_VALUE);
        boolean useTokenizers = composerParameters.getParamAsBool("useTokenizers", false);
        Collection<String> ensembleSubModelIds = composerParameters.getParamAsStringCollection("ensembleSubModelsIds");
        // The fold count is resolved the same way as in subModelFlow, so both paths agree on how
        // many full-eval folds exist.
        int numFoldsForFullEval = ModelConfigurationUtils.numFoldsForFullEval(params,
                composerParameters.getParamAsInt("fullEvalNumFolds", DEFAULT_NUM_FOLDS_FULL_EVAL));
        String historicalDataConf = composerParameters.getParamAsString("historicalPerSubmodelData");
        boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        Classifier classifier = fixedConfigurationData.getClassifier();
        boolean classifierParamGridAvailable = isClassifierParamGridAvailable(classifier);
        int maxParallelExperiments = composerParameters.getParamAsInt("maxExperimentsInParallel", DEFAULT_MAX_EXPERIMENTS_IN_PARALLEL);

        int numFoldsForPreEval = ModelConfigurationUtils.numFoldsForPreEval(params,
                composerParameters.getParamAsInt("preEvalNumFolds", DEFAULT_NUM_FOLDS_PRE_EVAL));

        // Boxed Integer is left null when "annotatorTimeLimit" is absent. The null is forwarded as
        // is.
        Integer annotatorsTimeLimit = composerParameters.getParamAsInteger("annotatorTimeLimit");

        // The fallback concatenates the configuration value with "", so a missing value becomes
        // the string "null" and parses to false. The strings "TRUE" and "true" both give true,
        // because Boolean.parseBoolean ignores case. An explicit composer parameter overrides the
        // configuration value.
        boolean skipDocumentsWithoutTag = composerParameters.getParamAsBool("skipDocumentsWithoutTag",
                Boolean.parseBoolean(fixedConfigurationData.getParameter("skipDocumentsWithoutTag") + ""));

        Integer numberOfAnnotatorTimeoutsToBan = composerParameters.getParamAsInteger("numberOfAnnotatorTimeoutsToBan");

        boolean useFullTrainSetForPreEval = composerParameters.getParamAsBool("useFullTrainSetForPreeval", false);

        addSubFlow("Feature Generation for Data Cleansing", new DataCleansingFeatureGeneratorSubComposer.Builder()
                .fields(fields)
                .documentParser(documentParser)
                .preProcessors(preProcessors)
                .maxParallelFields(maxParallelFields)
                .useTokenizers(useTokenizers)
                .ensembleSubModelIds(ensembleSubModelIds)
                .numFoldsForFullEval(numFoldsForFullEval)
                .historicalDataConf(historicalDataConf)
                .compressFeatures(compressFeatures)
                .classifier(classifier)
                .classifierParamGridAvailable(classifierParamGridAvailable)
                .maxParallelExperiments(maxParallelExperiments)
                .numFoldsForPreEval(numFoldsForPreEval)
                .annotatorsTimeLimit(annotatorsTimeLimit)
                .skipDocumentsWithoutTag(skipDocumentsWithoutTag)
                .numberOfAnnotatorTimeoutsToBan(numberOfAnnotatorTimeoutsToBan)
                .useFullTrainSetForPreEval(useFullTrainSetForPreEval)
                .applyFeatureExtract(this::applyFeatureExtract)
                .applyHeuristic(this::applyHeuristic)
                .dataCleansingFeatureGenerator(this::dataCleansingFeatureGenerator)
                .build(), params);
    }

    /**
     * Used only when "extendedCrossValidation" is true. It runs as one branch of a fork, alongside
     * the full-train subflow, in place of the full-eval subflow.
     */
    protected abstract void extendedStatisticsSubComposer(FieldInfo field);

    /**
     * Passed as a callback to both the training-preparation sub-composer and the data-cleansing
     * sub-composer.
     */
    protected abstract void applyHeuristic(FieldInfo field);

    /**
     * Passed as a callback, together with applyHeuristic, to the same two sub-composers.
     */
    protected abstract void applyFeatureExtract(FieldInfo field);

    /**
     * Given to the full-eval subflow. That subflow is only built when extended cross-validation is
     * off.
     */
    protected abstract void fullEvalAggregateAndConvertFeatures(FieldInfo field);

    /**
     * Given to the full-train subflow in both the extended-CV branch and the plain branch.
     */
    protected abstract void fullTrainAggregateAndConvertFeatures(FieldInfo field);

    /**
     * Called once per sub-model whose training documents exist. It runs after any checker-model
     * steps and receives the post-processor class name that getSequenceOutcomePostProcessor chose.
     */
    protected abstract void prepareExecutionPipelineSubflow(String subModel, String sequenceOutcomePostProcessor);

    /**
     * Empty by default. The context it receives is a copy of params with inputDir and outputDir
     * added, so subclasses can add historical tasks without altering the shared params map.
     */
    protected void historicalTaskExtensionPoint(HistoricalTaskConfigurationContext configurationContext) {
    }

    /**
     * The "fields" parameter must hold a JSON field list. Parsing it on every call yields new
     * objects each time.
     */
    protected List<FieldInfo> getFieldInfo() {
        String fieldsJson = composerParameters.getParamAsString("fields");
        return FieldInfoJsonUtils.fromJson(fieldsJson);
    }

    /**
     * For example, a field of type FULL_ADDRESS gets the bidirectional BIESO processor and any
     * other type gets the plain one. If "sequenceOfOutcomeProcessorClassName" is set, it overrides
     * both choices for every field.
     */
    protected String getSequenceOutcomePostProcessor(FieldInfo field) {
        String defaultSequenceOutcomePostProcessor = FieldType.FULL_ADDRESS.equals(field.getType())
                ? SequenceOfBIESOTagsBidirectionalProcessor.class.getName()
                : SequenceOfBIESOTagsProcessor.class.getName();
        return composerParameters.getParamOrDefault("sequenceOfOutcomeProcessorClassName", defaultSequenceOutcomePostProcessor);
    }

    /**
     * Builds one sub-model's subprocess: check training set, branch on whether tagged documents
     * exist, prepare training, full train with either full eval or extended statistics, optional
     * explanation and checker model, execution pipeline, meta info and cleanup.
     */
    private void subModelFlow(FieldInfo field) {
        String subModel = field.getCode();
        String sequenceOutcomePostProcessor = getSequenceOutcomePostProcessor(field);

        boolean useExtendedCV = composerParameters.getParamAsBool("extendedCrossValidation", false);
        // The choice below branches on this joined process-variable name and on its negation with
        // "!" in front.
        String modelDocsExistsParam = ProcessVariableUtil.join(
                "fieldTagsExist", subModel);
        AutoMLDocumentParser documentParser = hypermodel.getFixedConfigurationData(params).getAutoMlParser();
        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);

        int numFoldsForFullEval = ModelConfigurationUtils.numFoldsForFullEval(params,
                composerParameters.getParamAsInt("fullEvalNumFolds", DEFAULT_NUM_FOLDS_FULL_EVAL));
        String historicalDataConf = composerParameters.getParamAsString("historicalPerSubmodelData");
        Classifier classifier = fixedConfigurationData.getClassifier();
        boolean classifierParamGridAvailable = isClassifierParamGridAvailable(classifier);
        boolean compressFeatures = composerParameters.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        int maxParallelExperiments = composerParameters.getParamAsInt("maxExperimentsInParallel", DEFAULT_MAX_EXPERIMENTS_IN_PARALLEL);
        int numFoldsForPreEval = ModelConfigurationUtils.numFoldsForPreEval(params,
                composerParameters.getParamAsInt("preEvalNumFolds", DEFAULT_NUM_FOLDS_PRE_EVAL));
        Integer annotatorsTimeLimit = composerParameters.getParamAsInteger("annotatorTimeLimit");
        boolean skipDocumentsWithoutTag = composerParameters.getParamAsBool("skipDocumentsWithoutTag",
                Boolean.parseBoolean(fixedConfigurationData.getParameter("skipDocumentsWithoutTag") + ""));
        Integer numberOfAnnotatorTimeoutsToBan = composerParameters.getParamAsInteger("numberOfAnnotatorTimeoutsToBan");
        boolean useFullTrainSetForPreEval = composerParameters.getParamAsBool("useFullTrainSetForPreeval", false);
        boolean enableFeatureImportanceExplanation = composerParameters.getParamAsBool("enableFeatureImportanceExplanation", false);

        String subProcessName = "SubModel";
        // Gives each task in this subprocess a name prefixed with "SubModel" and the sub-model
        // code, so that same-named steps of parallel fields stay distinct.
        UnaryOperator<String> createTaskName = createSubModelTaskName(subModel);

        // The subprocess takes its context name from the field code.
        addSubprocess(ComposerUtil.addPrefix(subModel, subProcessName))
                .setContextName(subModel)
                .build(
                        () -> {

                            addTask(createTaskName.apply("Check training set"), new CheckTrainingSetTask.Descriptor()
                                    .fieldName(subModel)
                                    .splitByTagDir("${workingFolder}work/training-set-bytag/"));

                            // Exactly one branch applies. When the variable is false, the
                            // sub-model is skipped with a no-op and none of the training, pipeline
                            // or cleanup steps below are added for it.
                            addChoice("Is docs for subModel exists")
                                    .when("!" + modelDocsExistsParam).build(() -> {
                                doNothing("Skip model " + subModel);
                            }).when(modelDocsExistsParam).build(() -> {

                                // Runs first in the present branch. It carries every tuning
                                // parameter read above, plus the feature-extraction and heuristic
                                // hooks.
                                addSubFlow("Prepare SubModel Training",
                                        new SubModelTrainingPreparatorSubComposer.Builder()
                                                .field(field)
                                                .numFoldsForFullEval(numFoldsForFullEval)
                                                .historicalDataConf(historicalDataConf)
                                                .classifier(classifier)
                                                .compressFeatures(compressFeatures)
                                                .maxParallelExperiments(maxParallelExperiments)
                                                .numFoldsForPreEval(numFoldsForPreEval)
                                                .annotatorTimeLimit(annotatorsTimeLimit)
                                                .documentParser(documentParser)
                                                .skipDocumentsWithoutTag(skipDocumentsWithoutTag)
                                                .numberOfAnnotatorsTimeoutsToBan(numberOfAnnotatorTimeoutsToBan)
                                                .useFullTrainSetForPreEval(useFullTrainSetForPreEval)
                                                .classifierParamGridAvailable(classifierParamGridAvailable)
                                                .sequenceOutcomePostProcessor(sequenceOutcomePostProcessor)
                                                .applyFeatureExtract(this::applyFeatureExtract)
                                                .applyHeuristic(this::applyHeuristic)
                                                .build(), params);

                                // Held in one variable so that both fork variants pass the same
                                // full-train hook.
                                Consumer<FieldInfo> fullTrainAggregateAndConvertFeatures = this::fullTrainAggregateAndConvertFeatures;
                                // With extended cross-validation, extended statistics and full
                                // training run as two parallel fork branches, and the full-eval
                                // subflow is left out entirely.
                                if (useExtendedCV) {
                                    addFork("Extended Cross Validation Train Models Flow")
                                            .build(() -> {
                                                extendedStatisticsSubComposer(field);
                                            }).build(() -> {
                                        addSubFlow("Full Train Model", new IeFullTrainModelSubComposer.Builder().field(field)
                                                .fullTrainAggregateAndConvertFeatures(fullTrainAggregateAndConvertFeatures)
                                                .classifierParamGridAvailable(classifierParamGridAvailable)
                                                .classifierBestAlgorithmAvailable(classifier instanceof CompositeClassifier)
                                                .build(), params);
                                    });
                                } else {

                                    // Otherwise full evaluation and full training run as two
                                    // parallel fork branches. The fork name carries the sub-model
                                    // prefix.
                                    addFork(ComposerUtil.addPrefix("Full Train + Eval", subModel))
                                            .build(() -> {
                                                addSubFlow("Full Eval Model", new IeFullEvalModelSubComposer.Builder().field(field)
                                                        .classifierParamGridAvailable(classifierParamGridAvailable)
                                                        .documentParser(documentParser)
                                                        .sequenceTagsProcessor(sequenceOutcomePostProcessor)
                                                        .fullEvalAggregateAndConvertFeatures(this::fullEvalAggregateAndConvertFeatures).build(), params);
                                            })
                                            .build(() -> {
                                                addSubFlow("Full Train Model", new IeFullTrainModelSubComposer.Builder().field(field)
                                                        .fullTrainAggregateAndConvertFeatures(fullTrainAggregateAndConvertFeatures)
                                                        .classifierParamGridAvailable(classifierParamGridAvailable)
                                                        .classifierBestAlgorithmAvailable(classifier instanceof CompositeClassifier)
                                                        .build(), params);
                                            });

                                }

                                // Off by default. When "featureImportanceCount" is absent or
                                // cannot be read as an integer, the Optional is empty and null is
                                // passed as the count.
                                if (enableFeatureImportanceExplanation) {
                                    addTask(ComposerUtil.addPrefix("(FT) Feature explanation", subModel),
                                            new WriteIeFeatureImportanceLiblinearTask.Descriptor()
                                                    .outputPath(ComposerDefaultConfig.output_perModel_dir + "features-importance/")
                                                    .liblinearModelFolderPath(ComposerDefaultConfig.output_perModel_modelJar_dir)
                                                    .autoMlFeatureMapperPath(ComposerDefaultConfig.work_eval_perModel_dir)
                                                    .featuresFolderPath(ComposerDefaultConfig.work_eval_perModel_dir + "/" + "features/")
                                                    .featureImportanceCount(ParameterConvertionUtils.getAsInteger(
                                                            getParameterValue(configuration.getConfigurationData(), composerParameters, "featureImportanceCount"))
                                                            .orElse(null)));
                                }

                                // Both conditions must hold: the field enables a checker model and
                                // the configuration uses liblinear.
                                if (FieldInfoUtils.isCheckerModelEnabled(field) && ComposerUtil.isLiblinearUsedInConfiguration(this.configuration)) {
                                    // collect checker model outcomes of every full-eval fold into one folder
                                    FileUtilTask.CommandBuilder cmdBuilder = FileUtilTask.commandBuilder();
                                    // rangeClosed includes both ends. With 5 full-eval folds,
                                    // fold1/outcomes/ through fold5/outcomes/ are each copied into
                                    // the single outcomes/ folder, giving five commands. The copy
                                    // task runs once, before the checker-model subflow is added.
                                    IntStream.rangeClosed(1, numFoldsForFullEval).forEach(
                                            (int foldIndex) -> cmdBuilder.addCommand(
                                                    FileOperation.COPY_OPTIONAL,
                                                    ComposerDefaultConfig.work_eval_perModel_folds_dir + String.format("fold%s/outcomes/", foldIndex) + " -> "
                                                            + ComposerDefaultConfig.work_eval_perModel_dir + "outcomes/"));
                                    addTask(ComposerUtil.addPrefix("Copy ChM outcomes from folds", subModel), StandardTasks.FileUtil.execute(cmdBuilder.build()));
                                    addSubFlow("Train Checker Model Flow", new CheckerModelSubComposer(field, documentParser), params);
                                }

                                // Added after the optional explanation and checker-model steps,
                                // and before meta info and cleanup, so the subclass pipeline comes
                                // after all per-model training.
                                prepareExecutionPipelineSubflow(subModel, sequenceOutcomePostProcessor);

                                addTask(ComposerUtil.addPrefix("Print meta information", subModel), PrintMetaInfoTask.class)
                                        .addParam("outputFolder", ComposerDefaultConfig.output_perModel_dir);
                                // Added last because it deletes the pre-eval experiments, the fold
                                // folders and the model binaries that the steps above may read.
                                cleanUpAndCopySubModelResults(subModel);
                            });
                        }
                );
    }

    /**
     * Skipped entirely when "historicalData" is null. Otherwise the configuration string is passed
     * through unchanged, and output goes under output/resources/lookup/.
     */
    private void gatherHistoricalData() {
        String historicalDataConfiguration = composerParameters.getParamAsString("historicalData");
        if (historicalDataConfiguration != null) {
            addTask("Gather historical data", HistoricalDataTask.class)
                    .addParam("inputDir", "${workingFolder}input/training-set/")
                    .addParam("historicalPath", "${workingFolder}output/resources/lookup/")
                    .addParam("configuration", historicalDataConfiguration);
        }
    }

    /**
     * Reads the per-model features folder under work/eval and writes to output/features/ followed
     * by the field code, so each field gets its own output folder.
     */
    private void dataCleansingFeatureGenerator(FieldInfo field) {
        String workEvalFeaturesDir = ComposerDefaultConfig.work_eval_perModel_dir + "features/";
        addTask(ComposerUtil.addPrefix("Generate Features For Data Cleansing", field.getCode()),
                new GenerateDataCleansingFeaturesTask.Descriptor()
                    .featuresFolder(workEvalFeaturesDir)
                    .outputFolder("${workingFolder}output/features/" + field.getCode())
        );
    }

    /**
     * The HashMap copy constructor makes a shallow copy. Putting inputDir and outputDir into it
     * leaves super.params itself unchanged.
     */
    private void performHistoricalTasks() {
        Map<String, Object> configurationContextParameters = new HashMap<>(super.params);
        configurationContextParameters.put("inputDir", "${workingFolder}input/training-set/");
        configurationContextParameters.put("outputDir", "${workingFolder}output/");
        historicalTaskExtensionPoint(new HistoricalTaskConfigurationContext(configurationContextParameters));
    }

    /**
     * Expects output/statistics/final/score-accuracy/ followed by the field code and ".csv", and
     * writes to a model folder named after the field code.
     */
    private void trainScoreAccuracyModelFlow(FieldInfo field) {
        String fieldCode = field.getCode();

        addTask("Train Score Accuracy Model for " + fieldCode + " SubModel",
                new TrainScoreAccuracyModelTask.Descriptor()
                        .inputFile("${workingFolder}output/statistics/final/score-accuracy/" + fieldCode + ".csv")
                        .outputFolder("${workingFolder}output/model/" + fieldCode + "/")
        );
    }

    /**
     * Copies config/ (required) and the heuristic CSVs (optional) to the per-model output folder,
     * and moves the tokenizer statistics there. It then deletes scratch data and intermediate
     * model files. Deletions tagged PRODUCTION are only for that profile, so work folders and
     * folds remain available for inspection in other profiles.
     */
    private void cleanUpAndCopySubModelResults(String subModel) {
        boolean hpoEnabled = ModelConfigurationUtils.isHpoEnabled(configuration);

        String outputPerModelDir = ComposerDefaultConfig.output_perModel_dir;
        String workEvalDir = ComposerDefaultConfig.work_eval_perModel_dir;

        UnaryOperator<String> createTaskName = createSubModelTaskName(subModel);

        addTask(createTaskName.apply("CleanUpAndCopy"), StandardTasks.FileUtil.execute(
                FileUtilTask.commandBuilder()
                        .addCommand(FileOperation.COPY, workEvalDir + "config/" + " -> " + ComposerDefaultConfig.output_perModel_config_dir)
                        .addCommand(FileOperation.COPY_OPTIONAL, workEvalDir + "heuristic-results.csv" + " -> " + outputPerModelDir + "heuristic-results.csv")
                        .addCommand(FileOperation.COPY_OPTIONAL, workEvalDir + "top-important-heuristic-features-statistics.csv" + "->" + outputPerModelDir + "top-important-heuristic-features-statistics.csv")
                        .addCommand(FileOperation.MOVE, ComposerDefaultConfig.work_preEval_experiment_tokenizer_dir + "aggregated-tokenizer-statistics.csv" + " -> " + outputPerModelDir + "aggregated-tokenizer-statistics.csv")
                        .addCommand(FileOperation.DELETE, ComposerDefaultConfig.work_preEval_experiment_dir)
                        .addCommand(FileOperation.DELETE, hpoEnabled
                                ? ComposerDefaultConfig.work_preEval_perModel_experiment_dir
                                : ComposerDefaultConfig.work_preEval_perModel_dir, ExecutionProfile.PRODUCTION)
                        .addCommand(FileOperation.DELETE, ComposerDefaultConfig.work_eval_perModel_folds_dir, ExecutionProfile.PRODUCTION)
                        .addCommand(FileOperation.DELETE, ComposerDefaultConfig.output_perModel_modelJar_dir + "training-data.liblinear")
                        .addCommand(FileOperation.DELETE, ComposerDefaultConfig.output_perModel_modelJar_dir + "model.liblinear")
                        .addCommand(FileOperation.DELETE, ComposerDefaultConfig.output_perModel_modelJar_dir + "training-data.vw")
                        .addCommand(FileOperation.DELETE, ComposerDefaultConfig.output_perModel_modelJar_dir + "encoders.ser")
                        .addCommand(FileOperation.DELETE, ComposerDefaultConfig.output_perModel_modelJar_dir + "model.bin")
                        .addCommand(FileOperation.DELETE, ComposerDefaultConfig.work_eval_meta_data_sub_model + "Replacer/")
                        .addCommand(FileOperation.DELETE, ComposerDefaultConfig.work_eval_submodel_dir, ExecutionProfile.PRODUCTION)
                        .build()));
    }

    /**
     * Input, split and bytag folders are removed for any execution mode other than LOCAL. The
     * output-side deletions are all tagged PRODUCTION, so statistics, gold files, the zip and
     * work/eval/ are kept under other profiles.
     */
    private void cleanUp() {
        if (!ExecutionType.LOCAL.name().equals(executionMode)) {
            addTask("Clean Input dir", StandardTasks.FileUtil.execute(
                    FileOperation.DELETE, "${workingFolder}input/",
                    FileOperation.DELETE, "${workingFolder}work/split/",
                    FileOperation.DELETE, "${workingFolder}work/training-set-bytag/"));
        }
        addTask("CleanUp output dir", StandardTasks.FileUtil.execute(FileUtilTask.commandBuilder()
                .addCommand(FileOperation.DELETE, "${workingFolder}output/statistics/final/score-accuracy/", ExecutionProfile.PRODUCTION)
                .addCommand(FileOperation.DELETE, "${workingFolder}output/statistics/raw/score-accuracy/", ExecutionProfile.PRODUCTION)
                .addCommand(FileOperation.DELETE, "${workingFolder}output/statistics/{.*gold.*}", ExecutionProfile.PRODUCTION)
                .addCommand(FileOperation.DELETE, "${workingFolder}output/model-results.zip", ExecutionProfile.PRODUCTION)
                .addCommand(FileOperation.DELETE, "${workingFolder}work/eval/", ExecutionProfile.PRODUCTION).build()));
    }

    /**
     * Both the subprocess tasks and the cleanup task use this helper, so they share the same
     * "SubModel" plus sub-model code prefix scheme.
     */
    private UnaryOperator<String> createSubModelTaskName(String subModel) {
        String subProcessName = "SubModel";
        return (baseName) -> ComposerUtil.addPrefixes(baseName, subProcessName, subModel);
    }

    /**
     * Extended cross-validation takes precedence over a test set. A run with both reports
     * EXTENDED_CV, and a run with neither reports CV.
     */
    private StatisticsType getStatisticsType(boolean testSetExists) {
        if (composerParameters.getParamAsBool("extendedCrossValidation", false)) {
            return StatisticsType.EXTENDED_CV;
        } else if (testSetExists) {
            return StatisticsType.TEST_SET;
        } else {
            return StatisticsType.CV;
        }
    }
}
