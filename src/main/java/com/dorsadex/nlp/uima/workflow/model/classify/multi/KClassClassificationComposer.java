/*
 * Builds the workflow that trains a multi-class document classifier. Shared params are set first,
 * then data is cleaned, copied and split. A hyperparameter search follows, in which each selected
 * experiment is cross-validated fold by fold until the HPO check reports completion. The best
 * experiment is then used to run full evaluation, full training and production pipeline creation
 * in parallel, and the output is trimmed at the end. The helper methods add their tasks to
 * whichever loop or fork branch lambda calls them. At run time the tasks are linked through
 * workflow variables such as folds, foldNum, experimentId, bestExperiment and isHpoCompleted, and
 * through fixed folders under ${workingFolder}.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.multi;

import com.dorsadex.ml.statistics.service.impl.ParserTypes;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.annotator.util.ModelStep;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.docparser.DocumentParser;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.composer.ProcessWorkflow;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelTrainSubprocessBuilder;
import com.dorsadex.nlp.uima.workflow.languageModel.TrainLanguageModelsLauncherTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.DocumentClassificationEvalPipeline;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.DocumentClassificationFePipeline;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.DocumentClassificationTrainPipeline;
import com.dorsadex.nlp.uima.workflow.model.classify.task.SplitByClassTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.accuracy.TrainScoreAccuracyModelTask;
import com.dorsadex.nlp.uima.workflow.task.cv.CrossValidationBalancedSplitTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.SaveExperimentParamsTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.SetupFoldsTask;
import com.dorsadex.nlp.uima.workflow.task.extract.SingleMultiCreateProductionExtractPipelineTask;
import com.dorsadex.nlp.uima.workflow.task.hpo.LoadHpoResutlsTask;
import com.dorsadex.nlp.uima.workflow.task.info.PrintModelInfoTask;
import com.dorsadex.nlp.uima.workflow.task.pipeline.PipelineWrapperTask;
import com.dorsadex.nlp.uima.workflow.task.results.CalculateCrossValidationStatisticsTask;
import com.dorsadex.nlp.uima.workflow.task.results.SimpleEvaluationResultsTask;
import com.dorsadex.nlp.uima.workflow.task.tableau.SaveStatisticsTask;
import com.dorsadex.nlp.uima.workflow.task.util.ArchiveDirectoryTask;
import com.dorsadex.nlp.uima.workflow.task.util.FileUtilTask;
import com.dorsadex.nlp.uima.workflow.task.util.RemoveEmptyDocsTask;
import com.dorsadex.vds.composer.ContextualWorkflowComposer;
import com.dorsadex.vds.composer.annotation.ClusterJob;
import com.dorsadex.vds.composer.annotation.ClusterJobsConfiguration;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.nlp.statistics.CalculateClassificationStatisticsTask;
import com.dorsadex.vds.workflow.task.hpo.CheckHpoResultsTask;
import com.dorsadex.vds.workflow.task.hpo.CreateExperimentResultTask;
import com.dorsadex.vds.workflow.task.hpo.FailedExperimentHandlingTask;
import com.dorsadex.vds.workflow.task.hpo.SelectHpoExperimentsTask;

import java.nio.file.Paths;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

/**
 * Memory and CPU for each named cluster job. The names must match the withConfig keys used in the
 * asClusterJob calls below. The full-eval and full-train train jobs get 16384 of memory, while
 * pre-eval train gets 8192. The train.root entry is also referred to through the allInOneJob param
 * that mainFlow sets.
 */
@ClusterJobsConfiguration(jobs = {
        @ClusterJob(name = "extract.root", memory = 4096, cpu = 1),
        @ClusterJob(name = "train.root", memory = 4096, cpu = 1),

        @ClusterJob(name = "train.pre-eval.extract-fe", memory = 4096, cpu = 4),
        @ClusterJob(name = "train.pre-eval.train", memory = 8192, cpu = 1),
        @ClusterJob(name = "train.pre-eval.evaluate", memory = 8192, cpu = 4),

        @ClusterJob(name = "train.full-eval.extract-fe", memory = 8192, cpu = 4),
        @ClusterJob(name = "train.full-eval.train", memory = 16384, cpu = 1),
        @ClusterJob(name = "train.full-eval.evaluate", memory = 8192, cpu = 4),

        @ClusterJob(name = "train.full-train.extract-fe", memory = 8192, cpu = 4),
        @ClusterJob(name = "train.full-train.train", memory = 16384, cpu = 1)})
public class KClassClassificationComposer extends ContextualWorkflowComposer {
    // These fold counts apply only when there is no input/test-set folder; otherwise mainBranch
    // uses a single fold.
    private static final int DEFAULT_NUM_FOLDS_PRE_EVAL = 5;
    private static final int DEFAULT_NUM_FOLDS_FULL_EVAL = 5;
    // Boolean.TRUE is auto-unboxed into the primitive, so this is the default for the
    // compressFeatures param in every feature-extraction step.
    private static final boolean DEFAULT_COMPRESS_FEATURE = Boolean.TRUE;

    // The params must be written before the subprocess builder and mainBranch run, because both
    // read them while composing tasks.
    @Override
    protected void mainFlow() throws Exception {
        // When separate jobs are not allowed, the root train job is flagged to run as a single
        // job. This matches the allowSeparateJobs argument passed to every asClusterJob call.
        params.put("cluster.job.train.root.allInOneJob", !allowSeparateJobs);
        // The last reference-data copy in mainBranch and every pipeline's resourcesDir point at
        // this same output/resources/ folder.
        params.put("resourcesDirectory", "${workingFolder}output/resources/");

        // Trainable-feature subprocesses are added to the root flow before any task of the main
        // branch. The cast requires getRootFlow() to return a ProcessWorkflow.
        LanguageModelTrainSubprocessBuilder
                .buildTrainableFeatureSubprocesses((ProcessWorkflow) getRootFlow(), this.hyperModelClass, this.params);

        mainBranch();
    }

    // Composes the main sequence in order: preparation, splits, the HPO loop, and then the choice
    // that gates full evaluation and training.
    private void mainBranch() throws Exception {
        // This value only decides the useBootstrap flag of the pre-evaluation split, which is true
        // unless the param is set to true.
        boolean useFullTrainSetForPreEval = getParamAsBool("useFullTrainSetForPreeval", false);
        // True when ${workingFolder}/input/test-set exists on disk at composition time. The
        // workingFolder param must be a String here: a non-String value fails the cast, and a null
        // makes Paths.get throw.
        boolean trainSetExists = Paths.get((String) params.get("workingFolder"), "input", "test-set").toFile().exists();
        // A separate test set means a single fold is used
        int numFoldsForPreEval = trainSetExists ? 1 : getParamAsInt("preEvalNumFolds", DEFAULT_NUM_FOLDS_PRE_EVAL);
        // Example: with no test-set folder and no fullEvalNumFolds param, this is 5; with a
        // test-set folder it is 1 whatever the params say.
        int numFoldsForFullEval = trainSetExists ? 1 : getParamAsInt("fullEvalNumFolds", DEFAULT_NUM_FOLDS_FULL_EVAL);
        // Read once at composition time and captured by the Create Extract Pipeline lambda further
        // down.
        String postProcessorsConfiguration = getPostProcessors();
        String hpoParamsDir = "${workingFolder}work/.hpo_params/";
        String evaluationResultsFolder = "${workingFolder}work/eval/evaluation-results/combined-results/";

        addTask("Print model info", PrintModelInfoTask.class)
                .addParam("outputFolder", "${workingFolder}output/");

        // Runs before the splits, so every split reads the training set after empty documents are
        // removed.
        addTask("Remove empty docs", RemoveEmptyDocsTask.class)
                .addParam("documentsDir", "${workingFolder}input/training-set/");

        // Each operation is followed by its "source -> target" string. The last pair fills the
        // resourcesDirectory root that mainFlow set.
        addTask("Copy Reference Data to Output",
                StandardTasks.FileUtil.execute(
                        FileOperation.COPY_OPTIONAL,
                        "${workingFolder}input/ref-data/ -> ${workingFolder}output/resources/ref-data/",
                        FileOperation.COPY_OPTIONAL,
                        "${workingFolder}input/dictionaries/ -> ${workingFolder}output/resources/dictionaries/",
                        FileOperation.COPY_OPTIONAL,
                        "${workingFolder}input/corrections/ -> ${workingFolder}output/resources/corrections/",
                        FileOperation.COPY_OPTIONAL,
                        "${workingFolder}input/resources/ -> ${workingFolder}output/resources/"));

        // Three independent splits of the same training set run in parallel. Pre-eval folds feed
        // preEvalPerFoldFlow, full-eval folds feed fullEvalPerFoldFlow, and the by-class split
        // feeds (FT) Train LM.
        addFork("Data Preparation")
                .build(() -> addTask("Balanced Split For PE", CrossValidationBalancedSplitTask.class)
                        .addParam("inputFolder", "${workingFolder}input/training-set/")
                        .addParam("splitOutputFolder", "${workingFolder}work/split/pre-eval/")
                        .addParam("useBootstrap", useFullTrainSetForPreEval ? "false" : "true")
                        .addParam("numFolds", String.valueOf(numFoldsForPreEval)))

                .build(() -> addTask("Balanced Split For FE", CrossValidationBalancedSplitTask.class)
                        .addParam("inputFolder", "${workingFolder}input/training-set/")
                        .addParam("splitOutputFolder", "${workingFolder}work/split/full-eval/")
                        .addParam("useBootstrap", String.valueOf(false))
                        .addParam("numFolds", String.valueOf(numFoldsForFullEval)))

                .build(() -> addTask("Balanced Split By-Class", SplitByClassTask.class)
                        .addParam("outputBaseFolder", "${workingFolder}work/split/split-by-class/")
                        .addParam("inputFolder", "${workingFolder}input/training-set/")
                        .addParam("globalFileName", "trainSet.txt")
                        .addParam("goldIndex", String.valueOf(1)));

        // This id ties the select, create-result and check tasks to one HPO run. It also forms the
        // loop's list variable name: default__experimentIds.
        final String hpoId = "default";

        // The name is kept in a variable because the HPO choice loops back to this task by name.
        // Both uses must stay identical.
        String taskSelectHpoExperiments = "Select HPO Experiments";
        addTask(taskSelectHpoExperiments, SelectHpoExperimentsTask.descriptor()
                .hpoId(hpoId)
                .hyperModelClass(hyperModelClass)
                .workingDir("${workingFolder}work/pre-eval/"));

        // Publishes the folds variable that the pre-eval fold loop iterates as foldNum, using the
        // pre-eval fold count.
        addTask("(PE) Setup Folds", SetupFoldsTask.class)
                .addParam("foldsVarName", "folds")
                .addParam("foldsNumber", String.valueOf(numFoldsForPreEval));

        // Iterates the experiment ids published under default__experimentIds. Each iteration runs
        // in a context named experiment-<id>.
        addLoop("Run Experiments", hpoId + "__experimentIds", "experimentId")
                .setContextName("experiment-" + (expr("experimentId")))
                .build(() -> {
                    // If the error-handled subprocess fails, its onError branch runs Failed
                    // Experiment Handling on the pre-eval working directory.
                    addSubprocessWithErrorHandling("Experiment")
                            .build(() -> {
                                addLoop("(PE) Pre-Eval Fold", "folds", "foldNum")
                                        .setContextName("fold-" + (expr("foldNum")))
                                        .build(this::preEvalPerFoldFlow);
                                // Runs once all folds of the experiment have finished, over that
                                // experiment's working directory.
                                addTask("(PE) Calc Overall Score", CalculateCrossValidationStatisticsTask.class)
                                        .addParam("experimentWorkingDirectory", ComposerDefaultConfig.work_preEval_experiment_dir);
                            })
                            .onError(() -> addTask("Failed Experiment Handling", new FailedExperimentHandlingTask.Descriptor()
                                    .workingDir("${workingFolder}work/pre-eval/")));

                    // Added outside the error-handled block, so it is part of the loop body for
                    // every experiment id.
                    addTask("Create Experiment Results", CreateExperimentResultTask.descriptor()
                            .experimentId(expr("experimentId"))
                            .hpoId(hpoId)
                            .hyperModelClass(hyperModelClass)
                            .workingDir("${workingFolder}work/pre-eval/"));
                });

        // The choice right after this task reads isHpoCompleted.
        addTask("Check HPO results", CheckHpoResultsTask.descriptor()
                .hpoParamsDir("${workingFolder}work/.hpo_params/")
                .outputDir("${workingFolder}output/")
                .debugMode(true)
                .hpoId(hpoId)
                .workingDir("${workingFolder}work/pre-eval/")
                .hyperModelClass(hyperModelClass));

        // On 'false' the flow returns to Select HPO Experiments, so selection, running and
        // checking repeat until 'true'. A value other than 'true' or 'false' matches neither
        // branch.
        addChoice("Is hpo completed")
                .when("isHpoCompleted == 'false'").returnTo(taskSelectHpoExperiments)
                .when("isHpoCompleted == 'true'").build(() -> {

            // Later tasks in this branch and in the fork helpers read bestExperiment.
            addTask("Load best experiment info", new LoadHpoResutlsTask.Descriptor()
                    .bestExperimentFile("${workingFolder}output/best-experiment.txt")
                    .workingDir("${workingFolder}work/pre-eval/"));

            // The parameters file written here is read by Create Extract Pipeline and by Save
            // Statistics To Tableau, which receives it as extractorsFolder.
            addTask("(FE) Save Experiment Params",
                    SaveExperimentParamsTask.descriptor()
                            .outputFile(ComposerDefaultConfig.work_eval_config_paramsFile));

            // Reuses the same folds variable name, so from this point the fold loop in
            // fullEvalFlow sees the full-eval count instead of the pre-eval count.
            addTask("(FE) Setup Folds", SetupFoldsTask.class)
                    .addParam("foldsVarName", "folds")
                    .addParam("foldsNumber", String.valueOf(numFoldsForFullEval));

            // Full evaluation, full training and production pipeline creation run as parallel
            // branches. All three take the experiment id from bestExperiment.
            addFork("Full Eval and Train")
                    .build(this::fullEvalFlow)
                    .build(this::fullTrainFlow)
                    .build(() -> {
                        String experimentConfigFilePath = ComposerDefaultConfig.work_eval_config_paramsFile;

                        // Uses the post-processor configuration captured at the start of
                        // mainBranch and the same four timeout params as the pipelines.
                        addTask("Create Extract Pipeline", new SingleMultiCreateProductionExtractPipelineTask.Descriptor()
                                .outputFolder("${workingFolder}output/model/")
                                .experimentId(expr("bestExperiment"))
                                .processorsData((postProcessorsConfiguration))
                                .annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
                                .numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                                .featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
                                .numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                                .experimentConfigurationFilePath(experimentConfigFilePath));
                    });

            // Added after the fork. The copy of scores.csv is optional. The model, languageModel
            // and features folders are trimmed, and the features folder is deleted only under the
            // PRODUCTION profile. The average results are copied with a plain COPY.
            addTask("CleanUp And Copy", FileUtilTask.class)
                    .addParam("paramCommands",
                            FileUtilTask.commandBuilder()
                                    .addCommand(FileOperation.COPY_OPTIONAL, "${workingFolder}work/pre-eval/scores.csv->${workingFolder}output/hpo/scores.csv")
                                    .addCommand(FileOperation.DELETE, "${workingFolder}output/model/model/!{model\\.jar|features_index.*}")
                                    .addCommand(FileOperation.DELETE, "${workingFolder}output/model/languageModel/{.+\\.instances}")
                                    .addCommand(FileOperation.DELETE, "${workingFolder}output/model/features/",
                                            ExecutionProfile.PRODUCTION)
                                    .addCommand(FileOperation.COPY, "${workingFolder}work/eval/evaluation-results/combined-results/avg-evaluation-results.txt -> ${workingFolder}output/avg-evaluation-results.txt")
                                    .build());
        });
    }

    // Trains the final model on the whole training set in three ordered steps. The language models
    // are built first because feature extraction reads their folder, and extraction must precede
    // training because training reads trainFeaturesDir.
    private void fullTrainFlow() {
        boolean compressFeatures = getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        // The thread count defaults to 1 and is passed only to the feature-extraction wrapper.
        Integer threadsNumber = getParamAsInt("threadsNumberLocalRun", 1);
        String trainFeaturesDir = "${workingFolder}output/model/features/";

        // Reads both the full training set and the by-class split produced in the Data Preparation
        // fork.
        addTask("(FT) Train LM", TrainLanguageModelsLauncherTask.class)
                .addParam("inputTrainSet", "${workingFolder}input/training-set/")
                .addParam("inputSplitFolder", "${workingFolder}work/split/split-by-class/")
                .addParam("languageModelFolder", "${workingFolder}output/model/languageModel/");

        addTask("(FT) Feature Extract", new PipelineWrapperTask.Descriptor()
                .pipelineDescriptor(new DocumentClassificationFePipeline.Descriptor("(FT) Feature Extract")
                        .experimentId(expr("bestExperiment"))
                        .trainingSetFolder("${workingFolder}input/training-set/")
                        .outputDir(trainFeaturesDir)
                        .languageModelFolder("${workingFolder}output/model/languageModel/")
                        .resourcesDir("${workingFolder}output/resources/")
                        .compressFeatures(compressFeatures)
                        .annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
                        .numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                        .featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
                        .numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                ).threadsNumber(threadsNumber))
                .asClusterJob(withConfig("train.full-train.extract-fe"), allowSeparateJobs);

        // Consumes the features written to trainFeaturesDir and writes the model into
        // output/model/model/, which the final CleanUp task trims.
        addTask("(FT) Train", new PipelineWrapperTask.Descriptor()
                .pipelineDescriptor(new DocumentClassificationTrainPipeline.Descriptor("(FT) Train")
                        .addParam("experimentId", expr("bestExperiment"))
                        .addParam("modelFolder", "${workingFolder}output/model/model/")
                        .addParam("featuresDir", trainFeaturesDir)
                ))
                .asClusterJob(withConfig("train.full-train.train"), allowSeparateJobs);
    }

    // Evaluates the best experiment across the full-eval folds, then computes the overall score
    // and statistics. It also trains the score-accuracy model, saves the best experiment and zips
    // all evaluation results. The order matters because later steps read files under
    // combined-results written by earlier ones.
    private void fullEvalFlow() {
        String evalResultsDir = "${workingFolder}work/eval/evaluation-results/";
        String evaluationResultsFolder = "${workingFolder}work/eval/evaluation-results/combined-results/";
        // The parser is used only by the optional statistics task below.
        DocumentParser documentParser = ComposerUtil.getDocumentParser(configuration);
        String postProcessorsConfiguration = getPostProcessors();
        String statisticsCalculators = getStatisticsCalculators();

        // Each fold copies its results into combined-results/fold<n>/, which the overall-score
        // task reads next.
        addLoop("Eval Fold", "folds", "foldNum")
                .setContextName("fold-" + (expr("foldNum")))
                .build(this::fullEvalPerFoldFlow);

        addTask("(FE) Calc Overall Score", CalculateCrossValidationStatisticsTask.class)
                .addParam("experimentWorkingDirectory", "${workingFolder}work/eval/evaluation-results/combined-results/");

        addTask("Save experiment parameters",
                SaveExperimentParamsTask.descriptor()
                        .outputFile(ComposerDefaultConfig.work_eval_config_paramsFile));

        // Statistics are calculated only when a non-blank calculators configuration is present.
        if (StringUtils.isNotBlank(statisticsCalculators)) {
            addTask("Calculate statistics", new CalculateClassificationStatisticsTask.Descriptor()
                    .documentParser(documentParser)
                    .inputDir("${workingFolder}input/training-set/")
                    .postProcessorsConfiguration(postProcessorsConfiguration)
                    .statisticsCalculators(statisticsCalculators)
                    .calculateRawStatistics(true)
                    .evalMetaDataDir("${workingFolder}work/eval/meta-data/")
                    .resourcesDir("${workingFolder}output/resources/")
                    .outputDir("${workingFolder}output/"));
        }

        // The experimentSteps value comes from buildStepsJson. Score accuracy is stored along with
        // the statistics.
        addTask("Save Statistics To Tableau", SaveStatisticsTask.class)
                .addParam("saveExperimentId", "combined-results")
                .addParam("inputFolder", "${workingFolder}work/eval/evaluation-results/combined-results/")
                .addParam("experimentSteps", buildStepsJson())
                .addParam("extractorsFolder", ComposerDefaultConfig.work_eval_config_paramsFile)
                .addParam("metadataOutputDir", "${workingFolder}work/eval/evaluation-results/")
                .addParam("storeScoreAccuracy", "true");

        // Reads default.csv from the combined-results folder, so it must run after the overall
        // score and statistics tasks above.
        addTask("Train Score Accuracy Model", new TrainScoreAccuracyModelTask.Descriptor()
                .inputFile("${workingFolder}work/eval/evaluation-results/combined-results/default.csv")
                .outputFolder("${workingFolder}output/model/"));

        addTask("Save best experiment", StandardTasks.Experiment.saveBest("combined-results", "${workingFolder}output/"));

        // Added last, so the archive includes everything the earlier tasks wrote under
        // evaluation-results/.
        addTask("Zip detailed results", ArchiveDirectoryTask.class)
                .addParam("inputFolder", evalResultsDir)
                .addParam("outputFile", "${workingFolder}output/evaluation-results.zip");
    }

    // Runs one pre-eval fold of the current experiment. The steps are ordered: language models are
    // trained on the fold's training set, then features are extracted, a model is trained and
    // evaluated on the fold's test set, and the fold results are aggregated. The first four steps
    // receive the experiment's parameters.json path.
    private void preEvalPerFoldFlow() {
        String foldModelFolder = ComposerDefaultConfig.work_preEval_experiment_fold_dir + "train/model/";
        String foldFeaturesDir = ComposerDefaultConfig.work_preEval_experiment_fold_dir + "features/";
        String languageModelFolder = ComposerDefaultConfig.work_languageModel_split_preEval_dir;
        // The fold number enters this path through expr, while the test-set paths use a literal
        // ${foldNum} placeholder.
        String trainSetForTrain = "${workingFolder}work/split/pre-eval/fold" + expr("foldNum") + "/trainSet.txt";
        boolean compressFeatures = getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        Integer threadsNumber = getParamAsInt("threadsNumberLocalRun", 1);
        String testSetForEval = "${workingFolder}work/split/pre-eval/fold${foldNum}/testSet.txt";
        String evalResultsFolder = ComposerDefaultConfig.work_preEval_experiment_fold_dir + "eval/";

        // The result has the form
        // ${workingFolder}work/pre-eval/<experiment>/config/parameters.json. Each experiment in
        // the loop therefore reads its own configuration.
        String experimentConfigFilePath = new StringBuilder().append("${workingFolder}work/pre-eval/")
                .append(expr("experimentId"))
                .append("/config/").append("parameters.json")
                .toString();

        addTask("(PE) Train LM", TrainLanguageModelsLauncherTask.class)
                .addParam("experimentConfigurationPath", experimentConfigFilePath)
                .addParam("inputTrainSet", ComposerDefaultConfig.work_split_preEval_fold_trainSet)
                .addParam("inputSplitFolder", ComposerDefaultConfig.work_split_preEval_fold_dir)
                .addParam("languageModelFolder", languageModelFolder);

        // The training input here is the fold's trainSet.txt file rather than a folder of
        // documents.
        addTask("(PE) Feature Extract", new PipelineWrapperTask.Descriptor()
                .pipelineDescriptor(new DocumentClassificationFePipeline.Descriptor("(PE) Feature Extract")
                        .addParam("experimentConfigurationPath", experimentConfigFilePath)
                        .experimentId(expr("experimentId"))
                        .trainingSetFolder(trainSetForTrain)
                        .outputDir(foldFeaturesDir)
                        .languageModelFolder(languageModelFolder)
                        .resourcesDir("${workingFolder}output/resources/")
                        .compressFeatures(compressFeatures)
                        .annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
                        .numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                        .featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
                        .numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                ).threadsNumber(threadsNumber))
                .asClusterJob(withConfig("train.pre-eval.extract-fe"), allowSeparateJobs);

        // Writes to foldModelFolder, which the evaluate step reads next. Training therefore has to
        // finish before evaluation.
        addTask("(PE) Train", new PipelineWrapperTask.Descriptor()
                .pipelineDescriptor(new DocumentClassificationTrainPipeline.Descriptor("(PE) Train")
                        .addParam("experimentConfigurationPath", experimentConfigFilePath)
                        .addParam("experimentId", expr("experimentId"))
                        .addParam("modelFolder", foldModelFolder)
                        .addParam("featuresDir", foldFeaturesDir)))
                .asClusterJob(withConfig("train.pre-eval.train"), allowSeparateJobs);

        // Uses the same language-model folder and resources folder that feature extraction used
        // for this fold.
        addTask("(PE) Evaluate",
                new PipelineWrapperTask.Descriptor()
                        .pipelineDescriptor(new DocumentClassificationEvalPipeline.Descriptor("(PE) Evaluate")
                                .addParam("experimentConfigurationPath", experimentConfigFilePath)
                                .experimentId(expr("experimentId"))
                                .testSet("${workingFolder}work/split/pre-eval/fold${foldNum}/testSet.txt")
                                .evalResultsFolder(evalResultsFolder)
                                .languageModelFolder(languageModelFolder)
                                .modelFolder(foldModelFolder)
                                .foldName(ComposerDefaultConfig.foldName)
                                .resourcesDir("${workingFolder}output/resources/")
                                .annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
                                .numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                                .featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
                                .numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                        ))
                .asClusterJob(withConfig("train.pre-eval.evaluate"), allowSeparateJobs);


        // The input and output folders are the same: results are aggregated in place inside the
        // fold's eval folder.
        addTask("Aggregate Results", new SimpleEvaluationResultsTask.Descriptor()
                .inputFolder(evalResultsFolder)
                .outputFolder(evalResultsFolder));
    }

    // Runs one full-eval fold with the best experiment, following the same order as a pre-eval
    // fold. Evaluation additionally receives post-processors and a metadata folder. Afterwards it
    // picks which results folder to copy into combined-results.
    private void fullEvalPerFoldFlow() {
        String foldModelFolder = ComposerDefaultConfig.work_eval_fold_dir + "train/model/";
        String foldFeaturesDir = ComposerDefaultConfig.work_eval_fold_dir + "features/";
        String languageModelFolder = ComposerDefaultConfig.work_languageModel_split_fullEval_perFold_dir;
        String trainSetForTrain = "${workingFolder}work/split/full-eval/fold${foldNum}/trainSet.txt";
        String postProcessorsDataConfiguration = getPostProcessors();
        boolean compressFeatures = getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        Integer threadsNumber = getParamAsInt("threadsNumberLocalRun", 1);
        String testSetForEval = "${workingFolder}work/split/full-eval/fold${foldNum}/testSet.txt";
        String evalResultsFolder = ComposerDefaultConfig.work_eval_fold_dir + "eval/";
        // Example: for fold 2 this resolves to .../evaluation-results/combined-results/fold2/,
        // assuming expr yields that fold's number.
        String combinedDetailedResultsDir = "${workingFolder}work/eval/evaluation-results/combined-results/fold" + expr("foldNum") + "/";

        addTask("(FE) Train LM", TrainLanguageModelsLauncherTask.class)
                .addParam("inputTrainSet", ComposerDefaultConfig.work_split_fullEval_fold_trainSet)
                .addParam("inputSplitFolder", ComposerDefaultConfig.work_split_fullEval_fold_dir)
                .addParam("languageModelFolder", languageModelFolder);

        addTask("(FE) Feature Extract",
                new PipelineWrapperTask.Descriptor()
                        .pipelineDescriptor(new DocumentClassificationFePipeline.Descriptor("(FE) Feature Extract")
                                .experimentId(expr("bestExperiment"))
                                .trainingSetFolder("${workingFolder}work/split/full-eval/fold${foldNum}/trainSet.txt")
                                .outputDir(foldFeaturesDir)
                                .languageModelFolder(languageModelFolder)
                                .resourcesDir("${workingFolder}output/resources/")
                                .compressFeatures(compressFeatures)
                                .annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
                                .numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                                .featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
                                .numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                        ).threadsNumber(threadsNumber))
                .asClusterJob(withConfig("train.full-eval.extract-fe"), allowSeparateJobs);

        addTask("(FE) Train", new PipelineWrapperTask.Descriptor()
                .pipelineDescriptor(new DocumentClassificationTrainPipeline.Descriptor("(FE) Train")
                        .addParam("experimentId", expr("bestExperiment"))
                        .addParam("modelFolder", foldModelFolder)
                        .addParam("featuresDir", foldFeaturesDir)
                )).asClusterJob(withConfig("train.full-eval.train"), allowSeparateJobs);

        // The experiment id is given here as a literal ${bestExperiment} placeholder rather than
        // through expr.
        addTask("(FE) Evaluate",
                new PipelineWrapperTask.Descriptor()
                        .pipelineDescriptor(new DocumentClassificationEvalPipeline.Descriptor("(FE) Evaluate")
                                .experimentId("${bestExperiment}")
                                .testSet("${workingFolder}work/split/full-eval/fold${foldNum}/testSet.txt")
                                .evalResultsFolder(evalResultsFolder)
                                .languageModelFolder(languageModelFolder)
                                .modelFolder(foldModelFolder)
                                .foldName(ComposerDefaultConfig.foldName)
                                .metaDataDir("${workingFolder}work/eval/meta-data/")
                                .resourcesDir("${workingFolder}output/resources/")
                                .postProcessors(postProcessorsDataConfiguration)
                                .annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
                                .numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                                .featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
                                .numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                        ))
                .asClusterJob(withConfig("train.full-eval.evaluate"), allowSeparateJobs);

        addTask("(FE) Aggregate Results", new SimpleEvaluationResultsTask.Descriptor()
                .inputFolder(evalResultsFolder)
                .outputFolder(evalResultsFolder));

        // Holds the folder that is copied into combined-results for this fold.
        String evaluationResultsDir;

        // With post-processors configured, the post-processed fold results are aggregated and
        // copied. Otherwise the raw eval folder is copied, which was already aggregated above.
        if (StringUtils.isNotBlank(postProcessorsDataConfiguration)) {
            evaluationResultsDir = ComposerDefaultConfig.work_eval_post_processing_dir + "folds/fold${foldNum}/";

            addTask("(FE) Aggregate Post-processing Results", new SimpleEvaluationResultsTask.Descriptor()
                    .inputFolder(evaluationResultsDir)
                    .outputFolder(evaluationResultsDir));
        } else {
            evaluationResultsDir = evalResultsFolder;
        }

        // Copies the chosen folder into combinedDetailedResultsDir, which (FE) Calc Overall Score
        // later reads.
        addTask("Copy detailed results", FileUtilTask.class)
                .addParam("paramCommands", FileUtilTask.buildCommands(FileOperation.COPY, evaluationResultsDir + " -> " + combinedDetailedResultsDir));
    }

    // Serialises a one-element list with a single Multi-class step that uses the .results.json
    // suffix and the SVM_FORMAT parser type, giving a JSON array with one object for the Tableau
    // statistics task.
    private String buildStepsJson() {
        ModelStep step1 = new ModelStep("Multi-class", ".results.json", ParserTypes.SVM_FORMAT.name());
        return GsonUtils.GSON.toJson(Collections.singletonList(step1));
    }
}
