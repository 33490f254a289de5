/*
 * Composes a training workflow by queueing tasks in call order. It prints model info, removes
 * empty documents, copies resources and splits the training set. Then it enables and saves
 * experiment parameters, appends execution parameters, and forks a cross-validated evaluation
 * alongside a full training run, before a final cleanup. Tasks share no in-memory state; they pass
 * data through files under ${workingFolder}, and the flow reads settings from the inherited params
 * map. Whether input/test-set exists decides both the split strategy and the fold count.
 */
package com.dorsadex.nlp.uima.workflow.ensemble.composer;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.ensemble.task.EnsembleClassificationFETask;
import com.dorsadex.nlp.uima.workflow.ensemble.task.EnsembleDocumentClassificationEvalTask;
import com.dorsadex.nlp.uima.workflow.ensemble.task.EnsembleSubModelExecutionTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.AggregateAndConvertClassificationFeaturesTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.DocumentClassificationTrainOnlyTask;
import com.dorsadex.nlp.uima.workflow.model.classify.task.SplitByClassTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.accuracy.TrainScoreAccuracyModelTask;
import com.dorsadex.nlp.uima.workflow.task.cv.CrossValidationBalancedSplitTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.HoldOutMultiClassSplitTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.SaveExperimentParamsTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.SetupFoldsTask;
import com.dorsadex.nlp.uima.workflow.task.extract.ClassificationExtractionParameterWriterTask;
import com.dorsadex.nlp.uima.workflow.task.info.PrintModelInfoTask;
import com.dorsadex.nlp.uima.workflow.task.results.CalculateCrossValidationStatisticsTask;
import com.dorsadex.nlp.uima.workflow.task.util.FileUtilTask;
import com.dorsadex.nlp.uima.workflow.task.util.RemoveEmptyDocsTask;
import com.dorsadex.vds.composer.TrainingWorkflowComposer;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.statistics.CalculateClassificationStatisticsTask;
import com.dorsadex.vds.workflow.task.hpo.EnableAllParametersTask;

import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

public class EnsemblePrimaryClassificationComposer extends TrainingWorkflowComposer {

    /**
     * Used only when there is no test set and params has no fullEvalNumFolds entry.
     */
    private static final int DEFAULT_NUM_FOLDS_FULL_EVAL = 5;

    @Override
    protected void mainFlow() {
        // Defaults to 10 and writes the value back as a string, so later tasks see a string either
        // way. For example, a missing entry becomes "10" and an Integer 5 becomes "5".
        String minFeaturesFrequency = String.valueOf(params.getOrDefault("minFeaturesFrequency", 10));
        params.put("minFeaturesFrequency", minFeaturesFrequency);

        printModelInfo();
        // Must come before the evaluation fork, because the fold loop reads the split files that
        // this step writes under work/split/.
        prepareData();

        preEval();
        addExecutionParams();
        fullEvalAndTrain();
        cleanup();
    }

    protected void printModelInfo() {
        addTask("Print model info", PrintModelInfoTask.class)
                .addParam("outputFolder", "${workingFolder}output/");
    }

    protected void prepareData() {
        addTask("Remove empty docs", RemoveEmptyDocsTask.class)
                .addParam("documentsDir", "${workingFolder}input/training-set/");

        addTask("Copy Reference Data to Output", StandardTasks.FileUtil.execute(
                FileOperation.COPY_OPTIONAL, "${workingFolder}input/ref-data/->${workingFolder}output/resources/ref-data/",
                FileOperation.COPY_OPTIONAL, "${workingFolder}input/dictionaries/->${workingFolder}output/resources/dictionaries/",
                FileOperation.COPY_OPTIONAL, "${workingFolder}input/corrections/->${workingFolder}output/resources/corrections/",
                FileOperation.COPY_OPTIONAL, "${workingFolder}input/resources/->${workingFolder}output/resources/"));

        // Splitting comes after the reference-data copy but does not depend on it; both only read
        // from input/.
        splitData(isTestSetExists());
    }

    protected void splitData(boolean isTestSetExists) {
        // The method checks the disk again itself, so the result depends on the working folder at
        // composition time.
        if (isTestSetExists()) {
            // Checks the test-set and training-set folders against each other for file uniqueness
            // before any split.
            addTask("Check test set", StandardTasks.FileUtil.applyInputFilesUniqueness(
                    "${workingFolder}input/test-set/",
                    "${workingFolder}input/training-set/"));

            // both tasks run sequentially in a single branch
            addFork("Data Preparation")
                    .build(() -> {
                        // With a test set, getNumberOfFoldsForCrossValidation returns 1, so the
                        // evaluation loop runs over exactly one fold built from this hold-out
                        // split.
                        addTask("(FE) Split ", new HoldOutMultiClassSplitTask.Builder()
                                .splitDir("${workingFolder}work/split/full-eval/")
                                .testSetDir("${workingFolder}input/test-set/")
                                .trainSetDir("${workingFolder}input/training-set/")
                                .build());
                        addTask("Split By-Class", new SplitByClassTask.Builder()
                                .outputBaseFolder("${workingFolder}work/split/split-by-class/")
                                .inputFolder("${workingFolder}input/training-set/")
                                .globalFileName("trainSet.txt")
                                .goldIndex(1)
                                .build());
                    });
        } else {
            // Without a test set, the balanced k-fold split and the by-class split run as two
            // branches of one fork. This works because each branch only reads input/training-set/
            // and writes its own folder under work/split/.
            addFork("Data Preparation")
                    .build(() -> addTask("Balanced Split For FE", new CrossValidationBalancedSplitTask.Builder()
                            .inputFolder("${workingFolder}input/training-set/")
                            .outputBaseFolder("${workingFolder}work/split/full-eval/")
                            .bootStrapMode(false)
                            .numFolds(getNumberOfFoldsForCrossValidation())
                            .build()))
                    .build(() -> addTask("Balanced Split By-Class", new SplitByClassTask.Builder()
                            .outputBaseFolder("${workingFolder}work/split/split-by-class/")
                            .inputFolder("${workingFolder}input/training-set/")
                            .globalFileName("trainSet.txt")
                            .goldIndex(1)
                            .build()));
        }
    }

    protected void preEval() {
        // Writes the enabled parameters under work/eval/default before they are saved as
        // experiment parameters.
        addTask("Enable all params from configuration", EnableAllParametersTask.class)
                .addParam("outputDir", "${workingFolder}work/eval/default");

        addTask("Save Exp. Params", SaveExperimentParamsTask.descriptor()
                .outputFile(ComposerDefaultConfig.work_eval_config_paramsFile));
    }

    protected void fullEvalAndTrain() {
        // Evaluation and full training are separate branches. Both read parameters.json from
        // ComposerDefaultConfig.work_eval_config_dir and resolve ${bestExperiment}, so preEval and
        // addExecutionParams must run before this fork.
        addFork("Full Eval and Train")
                .build(this::fullEvalFlow)
                .build(this::fullTrainFlow);
    }

    private void fullEvalFlow() {
        String evaluationResultsFolder = "${workingFolder}work/eval/evaluation-results/combined-results/";
        String postProcessorsConfiguration = getPostProcessors();
        // The statistics calculators are serialized to JSON. A blank result later skips the
        // statistics task entirely.
        String statisticsCalculators = getParamAsJson(configuration.getConfigurationData().getStatisticsCalculators());
        AutoMLDocumentParser documentParser = getParser();

        // Stores the fold list in the "folds" variable. The loop below iterates over it and binds
        // each entry to foldNum, which the per-fold paths such as fold${foldNum} depend on.
        addTask("(FE) Setup Folds", new SetupFoldsTask.Builder()
                .foldsVarName("folds")
                .foldsNumber(getNumberOfFoldsForCrossValidation())
                .build());
        addLoop("Eval Fold", "folds", "foldNum")
                .setContextName("fold-" + expr("foldNum"))
                .build(this::fullEvalPerFoldFlow);
        // Reads the per-fold results that each loop iteration copied into combined-results/foldN/.
        addTask("(FE) Calc Overall Score", CalculateCrossValidationStatisticsTask.class)
                .addParam("experimentWorkingDirectory", "${workingFolder}work/eval/evaluation-results/combined-results/");

        addTask("Save experiment parameters", SaveExperimentParamsTask.descriptor()
                .outputFile(ComposerDefaultConfig.work_eval_config_paramsFile));

        // Statistics are computed only when at least one calculator is configured.
        if (StringUtils.isNotBlank(statisticsCalculators)) {
            addTask("Calculate statistics", new CalculateClassificationStatisticsTask.Descriptor()
                    .documentParser(documentParser)
                    .inputDir(isTestSetExists() ? "${workingFolder}input/test-set/" : "${workingFolder}input/training-set/")
                    .postProcessorsConfiguration(postProcessorsConfiguration)
                    .statisticsCalculators(statisticsCalculators)
                    .calculateRawStatistics(true)
                    .evalMetaDataDir("${workingFolder}work/eval/meta-data/")
                    .resourcesDir("${workingFolder}output/resources/")
                    .outputDir("${workingFolder}output/"));
        }

        // Reads default.csv under output/statistics/final/score-accuracy. This must run before the
        // cleanup task below, which deletes that folder under the PRODUCTION profile.
        addTask("Train Score Accuracy Model", new TrainScoreAccuracyModelTask.Descriptor()
                .inputFile("${workingFolder}output/statistics/final/score-accuracy/default.csv")
                .outputFolder("${workingFolder}output/model/"));

        // Only models flagged as part of an ensemble execute the sub-model task, which uses the
        // same input-directory choice as the statistics task.
        if(this.getParamAsBool("partOfEnsemble", false)) {
            addTask("Ensemble SubModel Execute", new EnsembleSubModelExecutionTask.Descriptor()
                    .documentParser(documentParser)
                    .inputDir(isTestSetExists() ? "${workingFolder}input/test-set/" : "${workingFolder}input/training-set/")
                    .evalMetaDataDir("${workingFolder}work/eval/meta-data/")
                    .resourcesDir("${workingFolder}output/resources/")
                    .workingDir("${workingFolder}output/model/"));
        }

        addTask("CleanUp statistics dir", StandardTasks.FileUtil.execute(
                FileUtilTask.commandBuilder()
                        .addCommand(FileOperation.DELETE, "${workingFolder}output/statistics/final/score-accuracy/", ExecutionProfile.PRODUCTION)
                        .addCommand(FileOperation.DELETE, "${workingFolder}output/statistics/raw/score-accuracy/", ExecutionProfile.PRODUCTION)
                        .build()));

        // Saves the best experiment from the combined-results folder into output/.
        addTask("Save best experiment", StandardTasks.Experiment.saveBest("combined-results",
                "${workingFolder}output/"));

    }

    /**
     * Runs one fold as a strict chain: copy parameters, extract features, aggregate and convert
     * them, train, evaluate, then copy the results. Each step reads files that the previous step
     * wrote into this fold's folders.
     */
    private void fullEvalPerFoldFlow() {
        Integer annotatorTimeLimit = getParamAsInteger("annotatorTimeLimit");
        Integer featureExtractorTimeLimit = getParamAsInteger("featureExtractorTimeLimit");
        Integer numberOfFeatureExtractorTimeoutsToBan = getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan");
        Integer annotationTimeoutsToBan = getParamAsInteger("numberOfAnnotatorTimeoutsToBan");
        boolean compressFeatures = getParamAsBool("compressFeatures", false);
        String postProcessorsConfiguration = getPostProcessors();
        String foldModelFolder = ComposerDefaultConfig.work_eval_fold_dir + "train/model/";
        String foldFeaturesDir = ComposerDefaultConfig.work_eval_fold_dir + "/features/";
        String trainSetForTrain = "${workingFolder}work/split/full-eval/fold${foldNum}/trainSet.txt";
        String testSetForEval = "${workingFolder}work/split/full-eval/fold${foldNum}/testSet.txt";
        String evalResultsFolder = ComposerDefaultConfig.work_eval_fold_dir + "eval/";
        // expr("foldNum") and the literal ${foldNum} in the other paths are both meant to resolve
        // to the current loop value. For fold 2 this path ends in combined-results/fold2/.
        String combinedDetailedResultsDir = "${workingFolder}work/eval/evaluation-results/combined-results/fold" + expr("foldNum") + "/";
        // With post-processors configured, results come from the post-processing folder, for
        // example work_eval_post_processing_dir + "folds/fold2/" for fold 2. Without them, results
        // come from the fold's eval/ folder.
        String evaluationResultsDir = StringUtils.isNotBlank(postProcessorsConfiguration) ?
                ComposerDefaultConfig.work_eval_post_processing_dir + "folds/fold${foldNum}/" : evalResultsFolder;
        String languageModelFolder = ComposerDefaultConfig.work_languageModel_split_fullEval_perFold_dir;
        String foldConfigDir = ComposerDefaultConfig.work_eval_fold_dir + "/config/";

        // The document parser is taken from the fixed configuration data that the hypermodel
        // derives from params.
        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);
        AutoMLDocumentParser autoMLDocumentParser = fixedConfigurationData.getAutoMlParser();

        // Gives the fold its own copy of parameters.json. Feature extraction, training and
        // evaluation all point experimentConfigurationPath at this copy.
        addTask("(FE) Copy Param to fold", FileUtilTask.class)
                .addParam("paramCommands", FileUtilTask.commandBuilder()
                        .addCommand(FileOperation.COPY, ComposerDefaultConfig.work_eval_config_dir + "/" + "parameters.json"
                                + "->" + foldConfigDir + "parameters.json")
                        .build());

        // Extracts features from the fold's training split only, into foldFeaturesDir, so the
        // fold's test documents stay out of training.
        addTask("(FE) Feature Extract new", new EnsembleClassificationFETask.Descriptor()
                .annotatorTimeLimit(annotatorTimeLimit)
                .compressFeatures(compressFeatures)
                .documentParser(autoMLDocumentParser)
                .executionName(ComposerDefaultConfig.foldName)
                .experimentConfigurationPath(foldConfigDir + "parameters.json")
                .experimentId(expr("bestExperiment"))
                .featureExtractorTimeLimit(featureExtractorTimeLimit)
                .languageModelFolder(languageModelFolder)
                .numberOfAnnotatorTimeoutsToBan(annotationTimeoutsToBan)
                .numberOfFeatureExtractorTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
                .outputDir(foldFeaturesDir)
                .resourcesDir("${workingFolder}output/resources/")
                .trainingSetFolder("${workingFolder}work/split/full-eval/fold${foldNum}/trainSet.txt")
                .parameter("partOfEnsemble", getParamAsBool("partOfEnsemble", false))
                .parameter("finalEnsembleModel", getParamAsBool("finalEnsembleModel", false))
                .parameter("workingDir", "${workingFolder}output/model/")
                .parameter("inputDir", "${workingFolder}input/")
                .parameter("isExecution", false)
                .parameter("ensembleSubModelsIds", params.get("ensembleSubModelsIds")));

        // Reads the extracted features from foldFeaturesDir and writes the converted data into
        // foldModelFolder, which the training step then reads. The L2-norm file comes from the
        // heuristic folder.
        addTask("(FE) Aggregate And Convert", new AggregateAndConvertClassificationFeaturesTask.Descriptor()
                .experimentId(expr("bestExperiment"))
                .featuresFolder(foldFeaturesDir)
                .modelFolder(foldModelFolder)
                .compressFeatures(compressFeatures)
                .l2Norm(ComposerDefaultConfig.work_eval_fold_heuristic_dir + "best-features-norms.csv"));

        // Trains in foldModelFolder on the converted features, using the per-fold parameters copy.
        addTask("(FE) Train", new DocumentClassificationTrainOnlyTask.Descriptor()
                .experimentId(expr("bestExperiment"))
                .modelFolder(foldModelFolder)
                .parameter("experimentConfigurationPath", foldConfigDir + "parameters.json"));

        // Evaluates the fold model on the fold's test split and writes to evalResultsFolder. The
        // timeout settings are re-read from params here and match those used for feature
        // extraction.
        addTask("(FE) Evaluate", new EnsembleDocumentClassificationEvalTask.Descriptor()
                .isEnsembleSubmodel(this.getParamAsBool("partOfEnsemble", false))
                .isExecution(false)
                .inputDir("${workingFolder}input/")
                .experimentId(expr("bestExperiment"))
                .testSet("${workingFolder}work/split/full-eval/fold${foldNum}/testSet.txt")
                .evalResultsFolder(evalResultsFolder)
                .languageModelFolder(languageModelFolder)
                .modelFolder(foldModelFolder)
                .foldName(ComposerDefaultConfig.foldName)
                .metaDataDir("${workingFolder}work/eval/meta-data/")
                .resourcesDir("${workingFolder}output/resources/")
                .documentParser(autoMLDocumentParser)
                .postProcessors(postProcessorsConfiguration)
                .annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
                .numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                .featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
                .numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                .experimentConfigurationPath(foldConfigDir + "parameters.json")
                .parameter("ensembleSubModelsIds", params.get("ensembleSubModelsIds")));

        // Copies this fold's results into combined-results/foldN/, where Calc Overall Score
        // expects them after the loop.
        addTask("Copy detailed results", FileUtilTask.class)
                .addParam("paramCommands", FileUtilTask.buildCommands(FileOperation.COPY,
                        evaluationResultsDir + "->" + combinedDetailedResultsDir));
    }

    /**
     * Trains the final model on the full training set. It mirrors the per-fold chain without an
     * evaluation step, and writes everything under output/model/.
     */
    private void fullTrainFlow() {
        Integer annotatorTimeLimit = getParamAsInteger("annotatorTimeLimit");
        Integer annotatorTimeoutsToBan = getParamAsInteger("numberOfAnnotatorTimeoutsToBan");
        Integer featureExtractorTimeLimit = getParamAsInteger("featureExtractorTimeLimit");
        Integer numberOfFeatureExtractorTimeoutsToBan = getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan");
        boolean compressFeatures = getParamAsBool("compressFeatures", false);
        // The parameters are copied under output/model/config/, so the configuration stays with
        // the model output.
        String configDir = "${workingFolder}output/model/config/";

        ConfigurationData fixedConfigurationData = hypermodel.getFixedConfigurationData(params);
        AutoMLDocumentParser autoMLDocumentParser = fixedConfigurationData.getAutoMlParser();

        addTask("(FT) Copy Param to fold", FileUtilTask.class)
                .addParam("paramCommands", FileUtilTask.commandBuilder()
                        .addCommand(FileOperation.COPY, ComposerDefaultConfig.work_eval_config_dir + "/" + "parameters.json"
                                + "->" + configDir + "parameters.json")
                        .build());
        addTask("(FT) Feature Extract new", new EnsembleClassificationFETask.Descriptor()
                .annotatorTimeLimit(annotatorTimeLimit)
                .compressFeatures(compressFeatures)
                .documentParser(autoMLDocumentParser)
                .experimentConfigurationPath(configDir + "parameters.json")
                .experimentId(expr("bestExperiment"))
                .featureExtractorTimeLimit(featureExtractorTimeLimit)
                .languageModelFolder("${workingFolder}output/model/languageModel/")
                .numberOfAnnotatorTimeoutsToBan(annotatorTimeoutsToBan)
                .numberOfFeatureExtractorTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
                .outputDir("${workingFolder}output/model//features/")
                .resourcesDir("${workingFolder}output/resources/")
                .trainingSetFolder("${workingFolder}input/training-set/")
                .parameter("partOfEnsemble", getParamAsBool("partOfEnsemble", false))
                .parameter("finalEnsembleModel", getParamAsBool("finalEnsembleModel", false))
                .parameter("workingDir", "${workingFolder}output/model/")
                .parameter("inputDir", "${workingFolder}input/")
                .parameter("isExecution", false)
                .parameter("ensembleSubModelsIds", params.get("ensembleSubModelsIds")));

        // Uses the same L2-norm file path as the per-fold flow, so the final model is converted
        // the same way as the evaluated folds.
        addTask("(FT) Aggregate And Convert", new AggregateAndConvertClassificationFeaturesTask.Descriptor()
                .experimentId(expr("bestExperiment"))
                .featuresFolder("${workingFolder}output/model//features/")
                .modelFolder("${workingFolder}output/model/model/")
                .compressFeatures(compressFeatures)
                .l2Norm(ComposerDefaultConfig.work_eval_fold_heuristic_dir + "best-features-norms.csv"));

        addTask("(FT) Train", new DocumentClassificationTrainOnlyTask.Descriptor()
                .experimentId(expr("bestExperiment"))
                .modelFolder("${workingFolder}output/model/model/")
                .parameter("experimentConfigurationPath", configDir + "parameters.json"));
    }

    /**
     * Appends the post-processor and timeout settings to the experiment configuration. mainFlow
     * runs this before the fork, so both branches copy a parameters.json that already contains
     * them.
     */
    private void addExecutionParams() {
        String postProcessorsConfiguration = getPostProcessors();
        addTask("Append Execution params to experiment configuration", new ClassificationExtractionParameterWriterTask.Descriptor()
                .processorsData(postProcessorsConfiguration)
                .annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
                .numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                .featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
                .numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                );
    }

    protected void cleanup() {
        final String evaluationResultsFolder = "${workingFolder}work/eval/evaluation-results/combined-results/";
        final String sourceAvgResults = "${workingFolder}work/eval/evaluation-results/combined-results/"
                + "avg-evaluation-results.txt";
        // Order matters here. The average results are copied into output/ before the work/eval/
        // folder is deleted under the PRODUCTION profile. The model and languageModel DELETE
        // commands carry file-name patterns for model.jar, the feature index and normalization
        // files, and .csv/.dat files.
        addTask("CleanUp And Copy", FileUtilTask.class)
                .addParam("paramCommands", FileUtilTask.commandBuilder()
                        .addCommand(FileOperation.DELETE, "${workingFolder}output/model/model/" + "!{model\\.jar|features_index.*|features_normalization\\.data}")
                        .addCommand(FileOperation.DELETE, "${workingFolder}output/model/languageModel/" + "!{(.*\\.csv|.*\\.dat)}")
                        .addCommand(FileOperation.DELETE, "${workingFolder}output/model//features/", ExecutionProfile.PRODUCTION)
                        .addCommand(FileOperation.DELETE, "${workingFolder}output/model//fast-features/", ExecutionProfile.PRODUCTION)
                        .addCommand(FileOperation.COPY, sourceAvgResults + "->${workingFolder}output/" + "avg-evaluation-results.txt")
                        .addCommand(FileOperation.DELETE, "${workingFolder}work/eval/", ExecutionProfile.PRODUCTION)
                        .addCommand(FileOperation.DELETE, "${workingFolder}work/pre-eval/", ExecutionProfile.PRODUCTION)
                        .addCommand(FileOperation.DELETE, "${workingFolder}work/languageModel/", ExecutionProfile.PRODUCTION)
                        .addCommand(FileOperation.DELETE, "${workingFolder}output/model/filtered-features.txt", ExecutionProfile.PRODUCTION)
                        .build());
    }

    /**
     * Checks the real file system at composition time, from the workingFolder parameter. Every
     * caller repeats the check.
     */
    protected boolean isTestSetExists() {
        return Paths.get(getParamAsString("workingFolder"), "input", "test-set")
                .toFile().exists();
    }

    /**
     * Example: with input/test-set present this returns 1. Without a test set and without
     * fullEvalNumFolds in params, it returns 5.
     */
    protected int getNumberOfFoldsForCrossValidation() {
        return isTestSetExists() ?
                1 :
                getParamAsInt("fullEvalNumFolds", DEFAULT_NUM_FOLDS_FULL_EVAL);
    }
}
