/*
 * Assembles the workflow that trains a Python-packaged custom pipeline on extraction fields,
 * adding tasks through the inherited composer methods. prepareData cleans and pre-processes the
 * training set, and the test set when one exists, then writes document metadata and splits the
 * documents by field code. trainAndEval forks one subprocess per child field to train, evaluate
 * and write extraction parameters. It then adds tasks for combined statistics, metadata output,
 * optional ensemble results and score-accuracy models. prepareData assigns the inherited fields
 * member, and trainAndEval, dataCleansingFlow and printExtendedModelInfo all read it, so
 * prepareData has to run first.
 */
package com.dorsadex.automl.search.custom.pipeline.python.ie.composer;

import com.google.common.collect.Lists;
import com.dorsadex.automl.model.info.StatisticsType;
import com.dorsadex.automl.search.custom.CustomPipeline;
import com.dorsadex.automl.search.custom.CustomPipelineUtils;
import com.dorsadex.automl.search.custom.pipeline.python.BasePythonCustomComposer;
import com.dorsadex.automl.search.custom.pipeline.python.ie.task.metadata.IeDocumentMetadataWriteTask;
import com.dorsadex.automl.search.custom.pipeline.python.task.PythonCustomPipelineTrainTask;
import com.dorsadex.automl.search.custom.pipeline.python.task.PythonDataCleansingFeaturesPipelineGenerateTask;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfBIESOTagsBidirectionalProcessor;
import com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfBIESOTagsProcessor;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.ensemble.task.IeEnsembleSubModelTrainResultTask;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.classify.task.CalculateFieldResultsTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.MetaDataCompositeTask;
import com.dorsadex.nlp.uima.workflow.task.DocumentPreProcessingTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.accuracy.TrainScoreAccuracyModelTask;
import com.dorsadex.nlp.uima.workflow.task.extract.IeExtractionPipelineParameterWriterTask;
import com.dorsadex.nlp.uima.workflow.task.info.IePrintExtendedModelInfoTask;
import com.dorsadex.nlp.uima.workflow.task.info.PrintMetaInfoTask;
import com.dorsadex.nlp.uima.workflow.task.tag.CheckTrainingSetTask;
import com.dorsadex.nlp.uima.workflow.task.tag.CreatePerTagTrainingSetsTask;
import com.dorsadex.nlp.uima.workflow.task.util.DefineLocalVariables;
import com.dorsadex.nlp.uima.workflow.task.util.RemoveEmptyDocsTask;
import com.dorsadex.nlp.uima.workflow.task.util.SaveParameterToFileTask;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.execution.ExecutionType;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.statistics.CalculateIeStatisticsTask;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.nlp.component.statistics.StatisticsEvaluationType;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.util.ProcessVariableUtil;
import com.dorsadex.vds.workflow.task.hpo.EnableAllParametersTask;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * All folder paths here are strings with a ${workingFolder} placeholder, handed to task
 * descriptors as they are rather than resolved in this class.
 */
@Capabilities({Capability.PYTHON})
public class PythonIeComposer extends BasePythonCustomComposer {

    @Override
    protected void prepareData() {
        ConfigurationData configurationData = configuration.getConfigurationData();
        List<IPreprocessor> preProcessors = configurationData.getPreProcessors();

        // The "fields" parameter must hold a String, because the cast throws ClassCastException
        // for any other type.
        String fieldsJson = (String) params.get("fields");
        CustomPipeline customPipeline = getCustomPipeline();

        // This assigns the inherited fields member that the later flows read. Each of those flows
        // takes its sub-models from the child fields of this list.
        fields = FieldInfoJsonUtils.fromJson(fieldsJson);
        // Serializes every field code to JSON, and the per-tag split at the end of this method
        // uses these codes as its sub-model list.
        String fieldCodesJson = GsonUtils.GSON.toJson(FieldInfoUtils.getAllFieldCodes(fields));

        // Empty documents are removed before the raw copy is made, so the raw copy and everything
        // derived from it leave them out as well.
        addTask("Remove empty docs from training set", RemoveEmptyDocsTask.class).addParam("documentsDir", "${workingFolder}input/training-set/");

        // training-set-raw keeps the unprocessed documents. The pre-processing step below reads
        // from it and writes back into training-set, so training-set ends up holding the processed
        // versions.
        addFileTask("Copy training set to raw dir", FileOperation.COPY, cmd("${workingFolder}input/training-set/", "${workingFolder}input/training-set-raw/"));

        addTask("Pre-process training set",
                new DocumentPreProcessingTask.Descriptor()
                        .sourceDocumentsDir("${workingFolder}input/training-set-raw/")
                        .processedDocumentsDir("${workingFolder}input/training-set/")
                        .preprocessorConfigurations(preProcessors)
        );

        // Training metadata is built from the raw copy, and the configured pre-processor list is
        // passed along with it.
        addTask("Generate training set metadata",
                new IeDocumentMetadataWriteTask.Descriptor()
                        .fieldsJson(fieldsJson)
                        .documentParser(configurationData.getAutoMlParser())
                        .metadataWriterClasses(Lists.newArrayList(customPipeline.documentMetadata()))
                        .preProcessors(preProcessors)
                        .sourceFolder("${workingFolder}input/training-set-raw/")
                        .destinationFolder("${workingFolder}input/training-metadata/")
        );

        // All test-set steps are added only when a test set exists. Otherwise, evaluation in
        // trainAndEval falls back to the training set.
        if (isTestSetExists()) {
            addTask("Remove empty docs from test set", RemoveEmptyDocsTask.class).addParam("documentsDir", "${workingFolder}input/test-set/");

            // Checks the test documents for uniqueness against the training documents before they
            // are pre-processed.
            addTask("Check test set",
                    StandardTasks.FileUtil.applyInputFilesUniqueness("${workingFolder}input/test-set/", "${workingFolder}input/training-set/")
            );
            // Unlike the training set, no raw copy is made and no processedDocumentsDir is given,
            // so only the source folder is named for the test set.
            addTask("Pre-process test set",
                    new DocumentPreProcessingTask.Descriptor()
                            .sourceDocumentsDir("${workingFolder}input/test-set/")
                            .preprocessorConfigurations(preProcessors)
            );
            // Test metadata is read straight from test-set with an empty pre-processor list,
            // whereas training metadata gets the configured pre-processors.
            addTask("Generate test set metadata",
                    new IeDocumentMetadataWriteTask.Descriptor()
                            .fieldsJson(fieldsJson)
                            .documentParser(configurationData.getAutoMlParser())
                            .metadataWriterClasses(Lists.newArrayList(customPipeline.documentMetadata()))
                            .preProcessors(Lists.newArrayList())
                            .sourceFolder("${workingFolder}input/test-set/")
                            .destinationFolder("${workingFolder}input/test-metadata/")
            );
        }

        // Splits the processed training set into per-field-code folders under
        // work/training-set-bytag, with minDocs set to 10. The "Check training set" task in each
        // sub-flow and the document-count file used by printExtendedModelInfo both point at this
        // folder.
        addTask("Create per-tag training sets",
                new CreatePerTagTrainingSetsTask.Descriptor()
                        .subModels(fieldCodesJson)
                        .trainingSetDir("${workingFolder}input/training-set/")
                        .outputDir("${workingFolder}work/training-set-bytag/")
                        .minDocs(10)
        );

    }

    @Override
    protected void trainAndEval() {
        String postProcessorsConfiguration = getPostProcessors();
        String statisticsCalculators = getStatisticsCalculators();

        // Only child fields become sub-models. The full fields list is still passed to the
        // statistics and model-info tasks.
        List<FieldInfo> childFields = FieldInfoUtils.getAllChildren(fields);

        boolean testSetExists = isTestSetExists();
        // Without a test set, the training set serves as the evaluation input. The same choice is
        // repeated inline for the statistics task below.
        String testFilesDir = testSetExists ? "${workingFolder}input/test-set/" : "${workingFolder}input/training-set/";

        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);
        AutoMLDocumentParser autoMLDocumentParser = fixedConfigurationData.getAutoMlParser();

        // fieldsInParallel is looked up against the fixed configuration and composer parameters.
        // When it is absent, Integer.MAX_VALUE places no practical cap on simultaneous sub-model
        // subprocesses.
        Integer maxParallelFields = ParameterConvertionUtils.getAsInteger(getParameterValue(fixedConfigurationData, composerParameters, "fieldsInParallel"))
                .orElse(Integer.MAX_VALUE);

        // Adds one subModelFlow subprocess per child field. The statistics, metadata and ensemble
        // tasks point at the shared work/eval/meta-data folder, and they are added only after this
        // fork.
        addFork("SubModel Flow")
                .maxSimultaneous(maxParallelFields)
                .forEach(childFields, this::subModelFlow);

        // Statistics use the full fields list and the same test-or-training input that
        // testFilesDir holds. calculateRawStatistics is switched on, and the results go to output.
        addTask("Calculate custom statistics and Post-Process",
                new CalculateIeStatisticsTask.Descriptor()
                        .fields(fields)
                        .documentParser(autoMLDocumentParser)
                        .inputDir(testSetExists ? "${workingFolder}input/test-set/" : "${workingFolder}input/training-set/")
                        .outputDir("${workingFolder}output/")
                        .postProcessorsConfiguration(postProcessorsConfiguration)
                        .statisticsCalculators(statisticsCalculators)
                        .calculateRawStatistics(true)
                        .resourcesDir("${workingFolder}input/resources/")
                        .evalMetaDataDir("${workingFolder}work/eval/meta-data/")
        );

        // Combines the evaluation metadata for the child fields against the same evaluation
        // folder, using the parser from the fixed configuration.
        addTask("Meta Data Output Builder",
                new MetaDataCompositeTask.Descriptor()
                        .testSetFolder(testFilesDir)
                        .fields(childFields)
                        .parser(fixedConfigurationData.getAutoMlParser())
                        .evalMetaDataDir("${workingFolder}work/eval/meta-data/")
        );

        // Ensemble sub-model results are added only when partOfEnsemble is true, and the default
        // is false. This task reads the training set rather than the test set.
        if (composerParameters.getParamAsBool("partOfEnsemble", false)) {

            addTask("Ensemble SubModel Execute",
                    new IeEnsembleSubModelTrainResultTask.Descriptor()
                            .fields(childFields)
                            .documentParser(autoMLDocumentParser)
                            .inputDir("${workingFolder}input/training-set/")
                            .evalMetaDataDir("${workingFolder}work/eval/meta-data/")
                            .resourcesDir("${workingFolder}input/resources/")
                            .workingDir("${workingFolder}output/model/")

            );
        }

        // Saves the best "combined-results" experiment into the output folder.
        addTask("Save best experiment", StandardTasks.Experiment.saveBest("combined-results", "${workingFolder}output/"));
        // Writes the value of the "fields" parameter to output/model/fields.json.
        addTask("Save fields json to file",
                new SaveParameterToFileTask.Builder()
                        .parameterName("fields")
                        .outputFile("${workingFolder}output/model/" + "fields.json")
                        .build()
        );
        // Adds one score-accuracy training task per child field. Unlike the SubModel fork above,
        // this fork sets no maxSimultaneous limit.
        addFork("Train Score Accuracy SubModel Flow")
                .forEach(childFields, this::trainScoreAccuracyModelFlow);
    }

    @Override
    protected void dataCleansingFlow() {
        List<FieldInfo> childFields = FieldInfoUtils.getAllChildren(fields);

        // Reads fieldsInParallel only from composerParameters, with a default of
        // Integer.MAX_VALUE. trainAndEval also consults the fixed configuration data for this
        // value.
        int maxParallelFields = composerParameters.getParamAsInt("fieldsInParallel", Integer.MAX_VALUE);
        addFork("SubModel Flow")
                .maxSimultaneous(maxParallelFields)
                .forEach(childFields, this::subDataCleansingFlow);
    }

    @Override
    protected void printExtendedModelInfo() {
        // The value-based statistics folder name is the lower-cased enum name, so VALUE_BASED
        // gives output/statistics/final/value_based.
        String statisticsFolder = "${workingFolder}output/statistics/final/" + StatisticsEvaluationType.VALUE_BASED.name().toLowerCase();
        // The document-count file sits inside the per-tag split folder created at the end of
        // prepareData.
        String documentsByTargetFileName = "${workingFolder}work/training-set-bytag/" + "_number_of_documents_by_field";
        // The statistics type is TEST_SET when a test set exists and CV otherwise, which matches
        // the evaluation input chosen in trainAndEval.
        addTask("Print extended model information",
                new IePrintExtendedModelInfoTask.IeDescriptor()
                        .fields(fields)
                        .outputFolder("${workingFolder}output/")
                        .statisticsType(isTestSetExists() ? StatisticsType.TEST_SET : StatisticsType.CV)
                        .statisticsFolder(statisticsFolder)
                        .numberOfDocumentsByTargetFileName(documentsByTargetFileName)
        );
    }

    @Override
    protected void copyOutput() {
        // Packs the per-model results from the evaluation metadata folder into a single
        // output/model-results.zip. That zip is one of the files cleanup removes under the
        // PRODUCTION profile.
        addTask("Zip model results",
                StandardTasks.FileUtil.zipDir("${workingFolder}work/eval/meta-data/_model-results/", "${workingFolder}output/model-results.zip")
        );

        // Copies four input folders into output/resources. The last pair copies the whole
        // input/resources folder, not a subfolder.
        addFileTask("Copy reference data to output", FileOperation.COPY_OPTIONAL,
                cmd("${workingFolder}input/ref-data/", "${workingFolder}output/resources/ref-data/"),
                cmd("${workingFolder}input/dictionaries/", "${workingFolder}output/resources/dictionaries/"),
                cmd("${workingFolder}input/corrections/", "${workingFolder}output/resources/corrections/"),
                cmd("${workingFolder}input/resources/", "${workingFolder}output/resources/"));

        // The lookup resources are copied a second time, into the model folder under
        // output/model/resources/lookup.
        addFileTask("Copy resources to output dir", FileOperation.COPY_OPTIONAL,
                cmd("${workingFolder}input/resources/lookup/", "${workingFolder}output/model/resources/lookup/"));
    }

    @Override
    protected void cleanup() {

        // Input, split, per-tag, evaluation and metadata folders are deleted only when
        // executionMode is anything other than LOCAL.
        if (!ExecutionType.LOCAL.name().equals(executionMode)) {
            addFileTask("Clean Input dir", FileOperation.DELETE,
                    "${workingFolder}input/",
                    "${workingFolder}work/split/",
                    "${workingFolder}work/training-set-bytag/",
                    "${workingFolder}work/eval/",
                    "${workingFolder}input/training-metadata/",
                    "${workingFolder}input/test-metadata/"
            );

        }
        // Under the PRODUCTION profile, this removes the score-accuracy statistics (final and
        // raw), statistics entries matching the braced gold pattern, and the model-results zip.
        addFileTask("CleanUp output dir", FileOperation.DELETE, ExecutionProfile.PRODUCTION,
                "${workingFolder}output/statistics/final/score-accuracy/",
                "${workingFolder}output/statistics/raw/score-accuracy/",
                "${workingFolder}output/statistics/{.*gold.*}",
                "${workingFolder}output/model-results.zip");
    }

    // Builds one subprocess per field. It checks that the field has training documents, then
    // enables parameters, runs the Python train and evaluation task, aggregates results, writes
    // extraction parameters and moves the config folder to output.
    private void subModelFlow(FieldInfo field) {
        String subModel = field.getCode();
        String fieldInfo = GsonUtils.GSON.toJson(field);

        // FULL_ADDRESS fields default to the bidirectional BIESO sequence processor, and every
        // other type defaults to SequenceOfBIESOTagsProcessor. The
        // sequenceOfOutcomeProcessorClassName parameter overrides both defaults.
        String defaultSequenceOfOutcomePostProcessor = FieldType.FULL_ADDRESS.equals(field.getType())
                ? SequenceOfBIESOTagsBidirectionalProcessor.class.getName()
                : SequenceOfBIESOTagsProcessor.class.getName();
        String sequenceOfOutcomePostProcessor =
                composerParameters.getParamOrDefault(
                        "sequenceOfOutcomeProcessorClassName",
                        defaultSequenceOfOutcomePostProcessor);

        // outputDir and workEvalDir are the same template strings for every field. Only
        // workEvalResultsDir embeds the code, so for a field coded ADDR it is
        // work/eval/evaluation-results/ADDR/.
        String outputDir = ComposerDefaultConfig.output_perModel_dir;
        String workEvalDir = ComposerDefaultConfig.work_eval_submodel_dir;
        String workEvalFieldResultsDir = workEvalDir + "field-results/";
        String workEvalConfigDir = workEvalDir + "config/";
        String workEvalConfigFile = workEvalConfigDir + "parameters.json";
        String workEvalResultsDir = "${workingFolder}work/eval/" + "evaluation-results/" + subModel + "/";

        // Builds the name of the process variable tested by the choice below, joining
        // fieldTagsExist with the field code.
        String modelDocsExistsParam = ProcessVariableUtil.join("fieldTagsExist", subModel);
        CustomPipeline customPipeline = getCustomPipeline();

        String subProcessName = "SubModel";
        // Prefixes each task name with the subprocess name and the field code, so tasks added for
        // different fields in the same fork get distinct names.
        UnaryOperator<String> createTaskName = (baseName) -> ComposerUtil.addPrefixes(baseName, subProcessName, subModel);

        // Feature-importance explanation is off unless the enableFeatureImportanceExplanation
        // parameter turns it on. featureImportanceCount defaults to 50.
        boolean enableFeatureImportance = ParameterConvertionUtils.getAsBoolean(params.get("enableFeatureImportanceExplanation"), false);
        Integer featureImportanceCount = ParameterConvertionUtils.getAsInteger(params.get("featureImportanceCount")).orElse(50);

        addSubprocess(ComposerUtil.addPrefix(subModel, subProcessName))
                .setContextName(subModel)
                .build(() -> {
                    addTask(createTaskName.apply("Check training set"),
                            new CheckTrainingSetTask.Descriptor()
                                    .fieldName(subModel)
                                    .splitByTagDir("${workingFolder}work/training-set-bytag/"));
                    // The two conditions are the variable and its negation. With no documents for
                    // the field, the subprocess adds only a "Skip model" no-op and runs nothing
                    // else.
                    addChoice("Is docs for subModel exists")
                            .when("!" + modelDocsExistsParam)
                            .build(() ->
                                    doNothing("Skip model " + subModel)
                            )
                            .when(modelDocsExistsParam)
                            .build(() -> {
                                // The field code and the serialized FieldInfo are stored as the
                                // local variables fieldId and fieldInfo for the tasks that follow
                                // in this branch.
                                addTask(createTaskName.apply("Define hpoId var"), DefineLocalVariables.class)
                                        .addParam("variables", "fieldId")
                                        .addParam("value", subModel);
                                addTask(createTaskName.apply("Define FieldInfo var"), DefineLocalVariables.class)
                                        .addParam("variables", "fieldInfo")
                                        .addParam("value", fieldInfo);

                                // Enables every configured parameter for this model id, writing
                                // into the shared per-sub-model evaluation folder and using the
                                // first tokenizer.
                                addTask(createTaskName.apply("Enable all params from configuration"), EnableAllParametersTask.class)
                                        .addParam("outputDir", workEvalDir)
                                        .addParam("modelId", subModel)
                                        .addParam("useFirstTokenizer", true);

                                // Trains and evaluates the Python pipeline from its package and
                                // dependency resources. The test-set and test-metadata folders are
                                // passed even when no test set exists. Feature-importance output
                                // is split between the per-model evaluation folder and output
                                // features-importance.
                                addTask(createTaskName.apply("Custom python FE, Train, Eval"),
                                        new PythonCustomPipelineTrainTask.Descriptor()
                                                .modelName(customPipeline.name())
                                                .fieldInfo(field)
                                                .pkgResource(CustomPipelineUtils.getPipelinePackageResource(customPipeline))
                                                .depsResource(CustomPipelineUtils.getPipelineDependenciesResource(customPipeline))
                                                .trainingSetDir("${workingFolder}input/training-set/")
                                                .testSetDir("${workingFolder}input/test-set/")
                                                .trainingMetadataDir("${workingFolder}input/training-metadata/")
                                                .testMetadataDir("${workingFolder}input/test-metadata/")
                                                .workingDir(workEvalDir)
                                                .resourcesDir("${workingFolder}input/resources/")
                                                .evalMetadataDir(ComposerDefaultConfig.work_eval_meta_data_sub_model)
                                                .evalResultsDir(workEvalResultsDir)
                                                .inputDir("${workingFolder}input/")
                                                .outputDir(outputDir)
                                                .enableFeatureImportance(enableFeatureImportance)
                                                .featureImportanceCount(featureImportanceCount)
                                                .heuristicsFeatureImportanceDir(ComposerDefaultConfig.work_eval_perModel_dir)
                                                .weightedModelFeatureImportanceDir(ComposerDefaultConfig.output_perModel_dir + "features-importance/")
                                );
                                // Aggregates the files in this field's evaluation-results folder
                                // into field-results/evaluation-results.txt under the evaluation
                                // folder.
                                addTask(createTaskName.apply("Aggregate Results"),
                                        new CalculateFieldResultsTask.Descriptor()
                                                .inputFolder(workEvalResultsDir)
                                                .outputFolder(workEvalFieldResultsDir)
                                                .outputFileName("evaluation-results.txt")
                                );
                                // Reads config/parameters.json from the evaluation folder and
                                // writes the extraction pipeline parameters to the per-model
                                // output. The writer is given the chosen sequence processor and
                                // the time-limit and ban-count parameters from composerParameters.
                                addTask(createTaskName.apply("Execution Pipeline parameters writer"),
                                        new IeExtractionPipelineParameterWriterTask.Descriptor()
                                                .configPath(workEvalConfigFile)
                                                .outputFolder(outputDir)
                                                .sequenceOfOutcomePostProcessor(sequenceOfOutcomePostProcessor)
                                                .annotatorTimeLimit(composerParameters.getParamAsInteger("annotatorTimeLimit"))
                                                .numberOfAnnotatorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                                                .featureExtractorTimeLimit(composerParameters.getParamAsInteger("featureExtractorTimeLimit"))
                                                .checkerModelFolder(outputDir + "checker-model" + "/")
                                                .numberOfFeatureExtractorTimeoutsToBan(composerParameters.getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                                );
                                addTask(createTaskName.apply("Print meta information"), PrintMetaInfoTask.class).addParam("outputFolder", outputDir);

                                // The config folder is moved only after the parameter writer above
                                // has been given config/parameters.json inside it, so this move
                                // must stay after that task.
                                addFileTask(createTaskName.apply("Copy results to output"), FileOperation.MOVE,
                                        cmd(workEvalConfigDir, ComposerDefaultConfig.output_perModel_config_dir));
                                // Under the PRODUCTION profile, the evaluation folder is deleted
                                // after the config folder has been moved out of it.
                                addFileTask(createTaskName.apply("Clean up"), FileOperation.DELETE, ExecutionProfile.PRODUCTION,
                                        workEvalDir);
                            });
                });
    }

    // Follows the same check, choice and variable setup as subModelFlow. The document branch ends
    // by generating data-cleansing features into features.zip and features.txt, with no
    // evaluation, aggregation or output moves.
    private void subDataCleansingFlow(FieldInfo field) {
        String subModel = field.getCode();
        String fieldInfo = GsonUtils.GSON.toJson(field);

        String outputDir = ComposerDefaultConfig.output_perModel_dir;
        String workEvalDir = ComposerDefaultConfig.work_eval_submodel_dir;

        String modelDocsExistsParam = ProcessVariableUtil.join("fieldTagsExist", subModel);
        CustomPipeline customPipeline = getCustomPipeline();

        String subProcessName = "SubModel";
        String featuresZipFileName = "features.zip";
        String featuresFileName = "features.txt";
        UnaryOperator<String> createTaskName = (baseName) -> ComposerUtil.addPrefixes(baseName, subProcessName, subModel);

        addSubprocess(ComposerUtil.addPrefix(subModel, subProcessName))
                .setContextName(subModel)
                .build(() -> {
                    addTask(createTaskName.apply("Check training set"),
                            new CheckTrainingSetTask.Descriptor()
                                    .fieldName(subModel)
                                    .splitByTagDir("${workingFolder}work/training-set-bytag/"));
                    addChoice("Is docs for subModel exists")
                            .when("!" + modelDocsExistsParam)
                            .build(() ->
                                    doNothing("Skip model " + subModel)
                            )
                            .when(modelDocsExistsParam)
                            .build(() -> {
                                addTask(createTaskName.apply("Define hpoId var"), DefineLocalVariables.class)
                                        .addParam("variables", "fieldId")
                                        .addParam("value", subModel);
                                addTask(createTaskName.apply("Define FieldInfo var"), DefineLocalVariables.class)
                                        .addParam("variables", "fieldInfo")
                                        .addParam("value", fieldInfo);

                                addTask(createTaskName.apply("Enable all params from configuration"), EnableAllParametersTask.class)
                                        .addParam("outputDir", workEvalDir)
                                        .addParam("modelId", subModel)
                                        .addParam("useFirstTokenizer", true);

                                // Only the training set is given to this task, with no test-set or
                                // metadata folders, unlike the training task in subModelFlow.
                                addTask(createTaskName.apply("Custom python FE, DataCleansing Features"),
                                        new PythonDataCleansingFeaturesPipelineGenerateTask.Descriptor()
                                                .modelName(customPipeline.name())
                                                .fieldInfo(field)
                                                .outputFeaturesZipFile(featuresZipFileName)
                                                .outputFeaturesFile(featuresFileName)
                                                .pkgResource(CustomPipelineUtils.getPipelinePackageResource(customPipeline))
                                                .depsResource(CustomPipelineUtils.getPipelineDependenciesResource(customPipeline))
                                                .trainingSetDir("${workingFolder}input/training-set/")
                                                .workingDir(workEvalDir)
                                                .resourcesDir("${workingFolder}input/resources/")
                                                .inputDir("${workingFolder}input/")
                                                .outputDir(outputDir)
                                );
                            });
                });
    }

    // Both the task name and the paths embed the field code. For code NAME, the task reads
    // output/statistics/final/score-accuracy/NAME.csv and writes into output/model/NAME/.
    private void trainScoreAccuracyModelFlow(FieldInfo field) {
        String fieldCode = field.getCode();

        addTask("Train Score Accuracy Model for " + fieldCode + " SubModel",
                new TrainScoreAccuracyModelTask.Descriptor()
                        .inputFile("${workingFolder}output/statistics/final/score-accuracy/" + fieldCode + ".csv")
                        .outputFolder("${workingFolder}output/model/" + fieldCode + "/"));
    }
}
