/*
 * Builds the ordered task list for a classification run in which a packaged Python pipeline does
 * the feature extraction, training, evaluation and post-processing. Each overridden hook only
 * appends task descriptors through addTask or addFileTask. The tasks share no Java state and hand
 * data to each other through fixed folders under the ${workingFolder} placeholder. For example,
 * prepareData writes the metadata folders and the by-class split that trainAndEval and
 * printExtendedModelInfo later read, and preEval writes the parameters file that copyOutput copies
 * into the model. Which steps run depends on whether a test set exists, on the statistics
 * calculators, on the ensemble flag and on the execution mode.
 */
package com.dorsadex.automl.search.custom.pipeline.python.classify.composer;

import com.google.common.collect.Lists;
import com.dorsadex.automl.model.info.StatisticsType;
import com.dorsadex.automl.search.custom.CustomPipeline;
import com.dorsadex.automl.search.custom.CustomPipelineUtils;
import com.dorsadex.automl.search.custom.pipeline.python.BasePythonCustomComposer;
import com.dorsadex.automl.search.custom.pipeline.python.classify.task.metadata.ClassificationDocumentMetadataWriteTask;
import com.dorsadex.automl.search.custom.pipeline.python.task.PythonCustomPipelineTrainTask;
import com.dorsadex.automl.search.custom.pipeline.python.task.PythonDataCleansingFeaturesPipelineGenerateTask;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.ensemble.task.ClassificationEnsembleSubModelExecutionTask;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.classify.task.SplitByClassTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.accuracy.TrainScoreAccuracyModelTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.SaveExperimentParamsTask;
import com.dorsadex.nlp.uima.workflow.task.extract.ClassificationExtractionParameterWriterTask;
import com.dorsadex.nlp.uima.workflow.task.info.ClassificationPrintExtendedModelInfoTask;
import com.dorsadex.nlp.uima.workflow.task.results.SimpleEvaluationResultsTask;
import com.dorsadex.nlp.uima.workflow.task.util.RemoveEmptyDocsTask;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.execution.ExecutionType;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.statistics.CalculateClassificationStatisticsTask;
import com.dorsadex.vds.workflow.task.hpo.EnableAllParametersTask;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Custom classification composer that allows to plan and execute a custom pipeline written in Python.
 */
@Capabilities(Capability.PYTHON)
public class PythonClassificationComposer extends BasePythonCustomComposer {
    /**
     * The statistics type is TEST_SET when a test set exists and CV otherwise. The per-class
     * document count file is read from the split-by-class output folder that prepareData gives to
     * the split task, so the two paths must change together.
     */
    @Override
    protected void printExtendedModelInfo() {
        addTask("Print extended model information", new ClassificationPrintExtendedModelInfoTask.ClassificationDescriptor()
                .outputFolder("${workingFolder}output/")
                .statisticsType(isTestSetExists() ? StatisticsType.TEST_SET : StatisticsType.CV)
                .statisticsFolder("${workingFolder}output/statistics/final/")
                .numberOfDocumentsByTargetFileName("${workingFolder}work/split/split-by-class/_number_of_documents_by_class"));
    }

    @Override
    protected void prepareData() {
        // The same configuration data supplies the parser and preprocessors for both the
        // training-set and test-set metadata tasks, so both sets are parsed the same way.
        ConfigurationData configurationData = configuration.getConfigurationData();

        List<IPreprocessor> preProcessors = configurationData.getPreProcessors();

        // The custom pipeline supplies the metadata writer classes here and the package,
        // dependencies and entry point in trainAndEval.
        CustomPipeline customPipeline = getCustomPipeline();

        // Added before the metadata task, which reads the same training-set folder.
        addTask("Remove empty docs from training set", RemoveEmptyDocsTask.class)
                .addParam("documentsDir", "${workingFolder}input/training-set/");

        // The writer classes from documentMetadata() are wrapped in a new list. The destination
        // training-metadata folder is the one passed as trainingMetadataDir to the Python train
        // task and deleted again in cleanup.
        addTask("Generate training set metadata", new ClassificationDocumentMetadataWriteTask.Descriptor()
                .documentParser(configurationData.getAutoMlParser())
                .metadataWriterClasses(Lists.newArrayList(customPipeline.documentMetadata()))
                .preProcessors(preProcessors)
                .sourceFolder("${workingFolder}input/training-set/")
                .destinationFolder("${workingFolder}input/training-metadata/"));

        // Everything test-set related is added only when a test set exists. Without one,
        // trainAndEval still passes the test-set and test-metadata paths to the Python task, but
        // nothing here creates the metadata folder.
        if (isTestSetExists()) {
            addTask("Remove empty docs from test set", RemoveEmptyDocsTask.class)
                    .addParam("documentsDir", "${workingFolder}input/test-set/");

            // Checks the test-set input files against the training-set folder for uniqueness; the
            // test set is given first.
            addTask("Check test set", StandardTasks.FileUtil.applyInputFilesUniqueness(
                    "${workingFolder}input/test-set/", "${workingFolder}input/training-set/"));

            addTask("Generate test set metadata", new ClassificationDocumentMetadataWriteTask.Descriptor()
                    .documentParser(configurationData.getAutoMlParser())
                    .metadataWriterClasses(Lists.newArrayList(customPipeline.documentMetadata()))
                    .preProcessors(preProcessors)
                    .sourceFolder("${workingFolder}input/test-set/")
                    .destinationFolder("${workingFolder}input/test-metadata/"));
        }

        // Split the training set by class
        addTask("Split By-Class", new SplitByClassTask.Builder()
                .outputBaseFolder("${workingFolder}work/split/split-by-class/")
                .inputFolder("${workingFolder}input/training-set/")
                .globalFileName("trainSet.txt")
                .build()
                .parameter("retryLimit", "1"));
    }

    /**
     * The output directory of the enable-all-parameters task is the default evaluation folder
     * under work/eval. The parameters saved next go to the ComposerDefaultConfig eval config file
     * that copyOutput later copies into the model.
     */
    @Override
    protected void preEval() {
        addTask("Enable all params from configuration", EnableAllParametersTask.class)
                .addParam("outputDir", "${workingFolder}work/eval/default");
        // Save the experiment parameters
        addTask("Save Exp. Params", SaveExperimentParamsTask.descriptor()
                .outputFile(ComposerDefaultConfig.work_eval_config_paramsFile));
    }

    /**
     * Each of the four limits is looked up with getParameterValue against the configuration data
     * and the composer parameters, then converted with getAsInteger. An empty Optional becomes
     * null on the descriptor, so an unset limit is passed as null rather than as a number.
     */
    @Override
    protected void addExecutionParams() {
        String postProcessorsConfiguration = getPostProcessors();
        // Write the execution parameters into the experiment configuration
        addTask("Append Execution params to experiment configuration", new ClassificationExtractionParameterWriterTask.Descriptor()
                .processorsData(postProcessorsConfiguration)
                .annotatorTimeLimit(ParameterConvertionUtils.getAsInteger(getParameterValue(configuration.getConfigurationData(), composerParameters, "annotatorTimeLimit")).orElse(null))
                .numberOfAnnotatorTimeoutsToBan(ParameterConvertionUtils.getAsInteger(getParameterValue(configuration.getConfigurationData(), composerParameters, "numberOfAnnotatorTimeoutsToBan")).orElse(null))
                .featureExtractorTimeLimit(ParameterConvertionUtils.getAsInteger(getParameterValue(configuration.getConfigurationData(), composerParameters, "featureExtractorTimeLimit")).orElse(null))
                .numberOfFeatureExtractorTimeoutsToBan(ParameterConvertionUtils.getAsInteger(getParameterValue(configuration.getConfigurationData(), composerParameters, "numberOfFeatureExtractorTimeoutsToBan")).orElse(null)));
    }

    @Override
    protected void trainAndEval() {
        // The aggregated results folder is the parent of the detailed results folder on the next
        // line. copyOutput's saveBest refers to it by the name combined-results.
        String evalResultsFolder = "${workingFolder}work/eval/evaluation-results/combined-results/";
        // The Python task writes its per-document evaluation output here, and the aggregation task
        // reads it.
        String evalDetailedResultsFolder = "${workingFolder}work/eval/evaluation-results/combined-results/detailedResults/";
        AutoMLDocumentParser documentParser = getParser();
        String postProcessorsConfiguration = getPostProcessors();
        String statisticsCalculators = getStatisticsCalculators();
        CustomPipeline customPipeline = getCustomPipeline();

        // Feature-importance output is off unless the parameter converts to true. The count
        // defaults to 50 when the parameter is missing.
        boolean enableFeatureImportance = ParameterConvertionUtils.getAsBoolean(params.get("enableFeatureImportanceExplanation"), false);
        Integer featureImportanceCount = ParameterConvertionUtils.getAsInteger(params.get("featureImportanceCount")).orElse(50);

        // Runs the whole custom pipeline in one task. It reads the inputs and the metadata folders
        // written by prepareData and writes evaluation metadata under work/eval/meta-data, which
        // the statistics and ensemble tasks below read again. Heuristic importance goes to
        // output/model/ and weighted-model importance to its features-importance subfolder.
        addTask("Custom python FE, Train, Eval and Post-processing pipeline",
                new PythonCustomPipelineTrainTask.Descriptor()
                        .modelName(customPipeline.name())
                        .entryPoint(customPipeline.entryPoint())
                        .pkgResource(CustomPipelineUtils.getPipelinePackageResource(customPipeline))
                        .depsResource(CustomPipelineUtils.getPipelineDependenciesResource(customPipeline))
                        .trainingSetDir("${workingFolder}input/training-set/")
                        .testSetDir("${workingFolder}input/test-set/")
                        .trainingMetadataDir("${workingFolder}input/training-metadata/")
                        .testMetadataDir("${workingFolder}input/test-metadata/")
                        .workingDir("${workingFolder}work/")
                        .resourcesDir("${workingFolder}input/resources/")
                        .evalMetadataDir("${workingFolder}work/eval/meta-data/")
                        .evalResultsDir(evalDetailedResultsFolder)
                        .inputDir("${workingFolder}input/")
                        .outputDir("${workingFolder}output/")
                        .enableFeatureImportance(enableFeatureImportance)
                        .featureImportanceCount(featureImportanceCount)
                        .heuristicsFeatureImportanceDir("${workingFolder}output/model/")
                        .weightedModelFeatureImportanceDir("${workingFolder}output/model/features-importance/"));

        // The aggregated results are written into the combined-results folder that holds the
        // detailed results they are built from.
        addTask("Aggregate Results", new SimpleEvaluationResultsTask.Descriptor()
                .inputFolder(evalDetailedResultsFolder)
                .outputFolder(evalResultsFolder));

        // Statistics are skipped when the calculators string is null, empty or only whitespace.
        // When they run, they use the test set if one exists and the training set otherwise, the
        // same choice the ensemble task makes.
        if (StringUtils.isNotBlank(statisticsCalculators)) {
            addTask("Calculate statistics", new CalculateClassificationStatisticsTask.Descriptor()
                    .documentParser(documentParser)
                    .inputDir(isTestSetExists() ? "${workingFolder}input/test-set/" : "${workingFolder}input/training-set/")
                    .postProcessorsConfiguration(postProcessorsConfiguration)
                    .statisticsCalculators(statisticsCalculators)
                    .calculateRawStatistics(true)
                    .evalMetaDataDir("${workingFolder}work/eval/meta-data/")
                    .resourcesDir("${workingFolder}input/resources/")
                    .outputDir("${workingFolder}output/"));
        }

        // Always added, whether or not statistics were calculated. It reads default.csv from the
        // final score-accuracy statistics folder, which the production cleanup deletes afterwards.
        addTask("Train Score Accuracy Model", new TrainScoreAccuracyModelTask.Descriptor()
                .inputFile("${workingFolder}output/statistics/final/score-accuracy/default.csv")
                .outputFolder("${workingFolder}output/model/"));

        // The ensemble sub-model step is added only when the composer parameter partOfEnsemble is
        // true; it defaults to false. It writes into output/model/, alongside the trained model.
        if (composerParameters.getParamAsBool("partOfEnsemble", false)) {
            addTask("Ensemble SubModel Execute", new ClassificationEnsembleSubModelExecutionTask.Descriptor()
                    .documentParser(documentParser)
                    .inputDir(isTestSetExists() ? "${workingFolder}input/test-set/" : "${workingFolder}input/training-set/")
                    .evalMetaDataDir("${workingFolder}work/eval/meta-data/")
                    .resourcesDir("${workingFolder}input/resources/")
                    .workingDir("${workingFolder}output/model/"));
        }
    }

    @Override
    protected void dataCleansingFlow() {
        // These bare file names are handed to the generate task, which receives output/ as its
        // output directory.
        String features_zip_file_name = "features.zip";
        String features_file_name = "features.txt";

        CustomPipeline customPipeline = getCustomPipeline();

        // Unlike the training flow, this task gets only the training set, with no metadata, test
        // set or entry point. It is used to produce the features zip and text file.
        addTask("Custom python FE, Train, Eval and Post-processing pipeline",
                new PythonDataCleansingFeaturesPipelineGenerateTask.Descriptor()
                        .modelName(customPipeline.name())
                        .pkgResource(CustomPipelineUtils.getPipelinePackageResource(customPipeline))
                        .depsResource(CustomPipelineUtils.getPipelineDependenciesResource(customPipeline))
                        .trainingSetDir("${workingFolder}input/training-set/")
                        .workingDir("${workingFolder}work/")
                        .resourcesDir("${workingFolder}input/resources/")
                        .inputDir("${workingFolder}input/")
                        .outputDir("${workingFolder}output/")
                        .outputFeaturesZipFile(features_zip_file_name)
                        .outputFeaturesFile(features_file_name));
    }

    @Override
    protected void copyOutput() {
        // Model configuration lives inside the model output folder, so it travels with the model.
        String configDir = "${workingFolder}output/model/config/";

        // Source is the parameters.json in the eval config directory that preEval's save step
        // targets; the destination keeps the same file name.
        String srcParametersPath = ComposerDefaultConfig.work_eval_config_dir + "parameters.json";
        String dstParametersPath = configDir + "parameters.json";

        // COPY_OPTIONAL is used for the four resource folders, unlike the plain COPY of the
        // parameters file below. The whole input/resources/ folder is copied to the
        // output/resources/ root, next to the three named subfolders.
        addFileTask("Copy reference data to output", FileOperation.COPY_OPTIONAL,
                cmd("${workingFolder}input/ref-data/", "${workingFolder}output/resources/ref-data/"),
                cmd("${workingFolder}input/dictionaries/", "${workingFolder}output/resources/dictionaries/"),
                cmd("${workingFolder}input/corrections/", "${workingFolder}output/resources/corrections/"),
                cmd("${workingFolder}input/resources/", "${workingFolder}output/resources/"));

        // Plain COPY, so the parameters file is treated as required output, unlike the optional
        // resource folders above.
        addFileTask("Copy results to output", FileOperation.COPY,
                cmd(srcParametersPath, dstParametersPath));

        // Saves the best experiment from the combined-results evaluation into output/.
        addTask("Save best experiment", StandardTasks.Experiment.saveBest("combined-results", "${workingFolder}output/"));
    }

    @Override
    protected void cleanup() {
        // Input and evaluation work folders are deleted for every execution mode except LOCAL, so
        // local runs keep them. The metadata folders are listed explicitly, even though they lie
        // inside input/, which is also listed.
        if (!ExecutionType.LOCAL.name().equals(executionMode)) {
            addFileTask("Clean Input dir", FileOperation.DELETE,
                    "${workingFolder}input/",
                    "${workingFolder}work/eval/",
                    "${workingFolder}input/training-metadata/",
                    "${workingFolder}input/test-metadata/");
        }

        // Score-accuracy statistics are removed only in production
        addFileTask("CleanUp", FileOperation.DELETE, ExecutionProfile.PRODUCTION,
                "${workingFolder}output/statistics/final/score-accuracy/",
                "${workingFolder}output/statistics/raw/score-accuracy/");
    }
}
