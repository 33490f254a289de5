/*
 * Composes the workflow that trains and evaluates a two-class document classifier; its methods
 * only add tasks, loops, forks and choices to the flow, and the order of those calls fixes the
 * order of the tasks. mainFlow sets two params, adds the trainable-feature subprocesses, then
 * hands over to mainBranch. mainBranch prepares the data splits and runs a hyper-parameter search
 * over experiments, each cross-validated per fold by preEvalFoldBranch. It repeats until the
 * search reports completion, then loads the best experiment and forks into fullEvalBranch
 * (per-fold evaluation via fullEvalFoldBranch) and fullTrainBranch (final model on all data). The
 * branches share the params map, the "folds" loop variable set by two SetupFoldsTask steps, and
 * path templates filled from ${workingFolder}, ${foldNum}, experimentId and bestExperiment.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.binary;

import com.dorsadex.ml.statistics.service.impl.ParserTypes;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.annotator.util.ModelStep;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.composer.ProcessWorkflow;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelTrainSubprocessBuilder;
import com.dorsadex.nlp.uima.workflow.languageModel.TrainLanguageModelsLauncherTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.DocumentClassificationAggregateAndConvertPipeline;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.DocumentClassificationEvalPipeline;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.DocumentClassificationFePipeline;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.DocumentClassificationTrainOnlyPipeline;
import com.dorsadex.nlp.uima.workflow.model.classify.task.BinarySplitByClassTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.accuracy.TrainScoreAccuracyModelTask;
import com.dorsadex.nlp.uima.workflow.task.cv.CrossValidationBalancedSplitTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.PrepareSplitForTrainAndTestSets;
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
 * Declares memory and CPU for each named cluster job; asClusterJob(withConfig(name),
 * allowSeparateJobs) below looks these entries up by name. The feature-extract jobs get four CPUs
 * and the training jobs get the largest memory.
 */
@ClusterJobsConfiguration(jobs = {
        @ClusterJob(name = "extract.root", memory = 4096, cpu = 1),
        @ClusterJob(name = "train.root", memory = 4096, cpu = 1),
        @ClusterJob(name = "train.pre-eval.extract-fe", memory = 8192, cpu = 4),
        @ClusterJob(name = "train.pre-eval.aggregate-fe", memory = 4096, cpu = 1),
        @ClusterJob(name = "train.pre-eval.train", memory = 16384, cpu = 1),
        @ClusterJob(name = "train.pre-eval.evaluate", memory = 8192, cpu = 1),
        @ClusterJob(name = "train.full-eval.extract-fe", memory = 8192, cpu = 4),
        @ClusterJob(name = "train.full-eval.aggregate-fe", memory = 4096, cpu = 1),
        @ClusterJob(name = "train.full-eval.train", memory = 16384, cpu = 1),
        @ClusterJob(name = "train.full-eval.evaluate", memory = 8192, cpu = 1),
        @ClusterJob(name = "train.full-train.extract-fe", memory = 8192, cpu = 4),
        @ClusterJob(name = "train.full-train.aggregate-fe", memory = 4096, cpu = 1),
        @ClusterJob(name = "train.full-train.train", memory = 16384, cpu = 1),
})
public class BinaryClassificationComposer extends ContextualWorkflowComposer {
    // Pre-eval fold count used when no input/test-set folder exists and the preEvalNumFolds param
    // is absent.
    private static final int DEFAULT_NUM_FOLDS_PRE_EVAL = 5;
    // Full-eval fold count used when no input/test-set folder exists and the fullEvalNumFolds
    // param is absent.
    private static final int DEFAULT_NUM_FOLDS_FULL_EVAL = 5;
    // Default for the compressFeatures param; Boolean.TRUE is unboxed to true, and each of the
    // three feature-extract branches reads this default.
    private static final boolean DEFAULT_COMPRESS_FEATURE = Boolean.TRUE;

    // Holds no state of its own; everything is read from the inherited params, configuration,
    // hyperModelClass and allowSeparateJobs.
    public BinaryClassificationComposer() {
    }

    // Puts two params, builds the trainable-feature subprocesses and then the main branch; the
    // puts come first so the params map handed to the builder already holds them.
    @Override
    protected void mainFlow() throws Exception {
        // The root train job is marked all-in-one exactly when separate cluster jobs are not
        // allowed, matching the allowSeparateJobs flag that every asClusterJob call below
        // receives.
        params.put("cluster.job.train.root.allInOneJob", !allowSeparateJobs);
        // Points at the same output/resources folder that "Copy Reference Data to Output" fills
        // and that every pipeline gets as resourcesDir.
        params.put("resourcesDirectory", "${workingFolder}output/resources/");

        // Adds the language-model feature subprocesses to the root flow, cast to ProcessWorkflow,
        // for the configured hyperModelClass.
        LanguageModelTrainSubprocessBuilder.buildTrainableFeatureSubprocesses((ProcessWorkflow) getRootFlow(), hyperModelClass, params);

        // start main processing branch
        mainBranch();
    }

    // Builds the whole top-level sequence: cleanup of input, data splits, the repeated search over
    // experiments, and, once the search is complete, full evaluation, full training and final
    // cleanup of the output.
    private void mainBranch() throws Exception {
        // True when the working folder holds an input/test-set directory; that choice selects the
        // data-preparation route below and forces both fold counts to one.
        boolean trainSetExists = Paths.get(getParamAsString("workingFolder"), "input", "test-set").toFile().exists();

        // Example: no test-set folder and no preEvalNumFolds param gives 5 folds; with a test-set
        // folder the result is 1 whatever the param says.
        int numFoldsForPreEval = trainSetExists ? 1 : this.getParamAsInt("preEvalNumFolds", DEFAULT_NUM_FOLDS_PRE_EVAL);
        int numFoldsForFullEval = trainSetExists ? 1 : this.getParamAsInt("fullEvalNumFolds", DEFAULT_NUM_FOLDS_FULL_EVAL);
        // Read again in preEvalFoldBranch; when true the pre-eval split is built without bootstrap
        // and pre-eval folds read their train and test files from the full-eval split.
        boolean useFullTrainSetForPreEval = this.getParamAsBool("useFullTrainSetForPreeval", false);

        // Handed only to "Check HPO results".
        final String hpoParamsDir = "${workingFolder}work/.hpo_params/";
        // Filled fold by fold by "Copy detailed results" in fullEvalFoldBranch and then read by
        // the overall score, the statistics save and the score accuracy model (its default.csv).
        final String evaluationResultsFolder = "${workingFolder}work/eval/evaluation-results/combined-results/";
        // Lies inside evaluationResultsFolder; the final cleanup copies it to
        // output/avg-evaluation-results.txt.
        final String sourceAvgResults = "${workingFolder}work/eval/evaluation-results/combined-results/avg-evaluation-results.txt";

        addTask("Print model info", PrintModelInfoTask.class)
                .addParam("outputFolder", "${workingFolder}output/");

        // Runs before data preparation, so every split below is built from the training set after
        // empty documents are removed.
        addTask("Remove empty docs", RemoveEmptyDocsTask.class)
                .addParam("documentsDir", "${workingFolder}input/training-set/");

        // With a given test set a single task fills all three split folders (pre-eval, full-eval
        // and split-by-class) from the training and test sets.
        if (trainSetExists) {
            addFork("Data Preparation")
                    .build(() -> addTask("PrepareData", PrepareSplitForTrainAndTestSets.class)
                            .addParam("trainSetDir", "${workingFolder}input/training-set/")
                            .addParam("testSetDir", "${workingFolder}input/test-set/")
                            .addParam("splitPreDir", "${workingFolder}work/split/pre-eval/")
                            .addParam("splitDir", "${workingFolder}work/split/full-eval/")
                            .addParam("splitByClassDir", "${workingFolder}work/split/split-by-class/"));
        } else {
            // Without a test set, three fork branches each read input/training-set: a balanced
            // pre-eval split, with bootstrap unless useFullTrainSetForPreeval is set; a balanced
            // full-eval split that never bootstraps; and a per-class split with goldIndex 1 and
            // trainSet.txt as the global file. Both balanced splits cap the class count at 2.
            addFork("Data Preparation")
                    .build(() -> addTask("Balanced Split For PE", CrossValidationBalancedSplitTask.class)
                            .addParam("inputFolder", "${workingFolder}input/training-set/")
                            .addParam("splitOutputFolder", "${workingFolder}work/split/pre-eval/")
                            .addParam("useBootstrap", useFullTrainSetForPreEval ? "false" : "true")
                            .addParam("numFolds", String.valueOf(numFoldsForPreEval))
                            .addParam("maxClasses", String.valueOf(2)))
                    .build(() -> addTask("Balanced Split For FE", CrossValidationBalancedSplitTask.class)
                            .addParam("inputFolder", "${workingFolder}input/training-set/")
                            .addParam("splitOutputFolder", "${workingFolder}work/split/full-eval/")
                            .addParam("useBootstrap", String.valueOf(false))
                            .addParam("numFolds", String.valueOf(numFoldsForFullEval))
                            .addParam("maxClasses", String.valueOf(2)))
                    .build(() -> addTask("Balanced Split By-Class", BinarySplitByClassTask.class)
                            .addParam("outputBaseFolder", "${workingFolder}work/split/split-by-class/")
                            .addParam("inputFolder", "${workingFolder}input/training-set/")
                            .addParam("globalFileName", "trainSet.txt")
                            .addParam("goldIndex", String.valueOf(1)));
        }

        // Copies the reference data, dictionaries, corrections and resources inputs under
        // output/resources; the resources input is copied straight into output/resources, not into
        // a subfolder.
        addTask("Copy Reference Data to Output",
                StandardTasks.FileUtil.execute(FileOperation.COPY_OPTIONAL, "${workingFolder}input/ref-data/ -> ${workingFolder}output/resources/ref-data/",
                        FileOperation.COPY_OPTIONAL, "${workingFolder}input/dictionaries/ -> ${workingFolder}output/resources/dictionaries/",
                        FileOperation.COPY_OPTIONAL, "${workingFolder}input/corrections/ -> ${workingFolder}output/resources/corrections/",
                        FileOperation.COPY_OPTIONAL, "${workingFolder}input/resources/ -> ${workingFolder}output/resources/"));

        // Sets the "folds" variable that the Pre-Eval Fold loop iterates; "Set Folds FE" later
        // overwrites the same variable with the full-eval count before the full-eval loop runs.
        addTask("Set Folds PE", SetupFoldsTask.class)
                .addParam("foldsVarName", "folds")
                .addParam("foldsNumber", String.valueOf(numFoldsForPreEval));

        // ===================== Pre Eval =====================
        String hpoId = "default";
        // Must equal the task name on the next line, because the "Is hpo completed" choice jumps
        // back to a task by this name.
        final String taskSelectHpoExperiments = "Select HPO Experiments";
        // Selects the experiments for search id "default" under work/pre-eval/; the loop below
        // iterates the variable built from the same id, "default__experimentIds".
        addTask("Select HPO Experiments", SelectHpoExperimentsTask.descriptor()
                .hpoId(hpoId)
                .hyperModelClass(hyperModelClass)
                .workingDir("${workingFolder}work/pre-eval/"));

        // One iteration per selected experiment id, run in a context named experiment-<id>, which
        // gives each experiment its own context.
        addLoop("Run Experiments", hpoId + "__experimentIds", "experimentId")
                .setContextName("experiment-" + expr("experimentId"))
                .build(() -> {
                    // The fold loop and the overall-score step run inside an error-handled
                    // subprocess whose onError branch adds FailedExperimentHandlingTask; "Create
                    // Experiment Results" sits outside that subprocess, still within the loop
                    // body, so it is added for every experiment.
                    addSubprocessWithErrorHandling("Experiment")
                            .build(() -> {
                                // Runs preEvalFoldBranch once per value of "folds", each in a
                                // context named fold-<n>.
                                addLoop("Pre-Eval Fold", "folds", "foldNum")
                                        .setContextName("fold-" + expr("foldNum"))
                                        .build(this::preEvalFoldBranch);

                                // Placed after the fold loop so the cross-validation statistics
                                // are computed over all folds of the current experiment.
                                addTask("(PE) Calc Overall Score", CalculateCrossValidationStatisticsTask.class)
                                        .addParam("experimentWorkingDirectory", ComposerDefaultConfig.work_preEval_experiment_dir);
                            })
                            .onError(() -> addTask("Failed Experiment Handling", new FailedExperimentHandlingTask.Descriptor()
                                    .workingDir("${workingFolder}work/pre-eval/")));

                    // Records the result of this experimentId for search "default" in
                    // work/pre-eval/.
                    addTask("Create Experiment Results", CreateExperimentResultTask.descriptor()
                            .experimentId(expr("experimentId"))
                            .hpoId(hpoId)
                            .hyperModelClass(hyperModelClass)
                            .workingDir("${workingFolder}work/pre-eval/"));
                });

        // Evaluates the search results for id "default" with debug mode on, writing to output/;
        // the choice that follows reads isHpoCompleted.
        addTask("Check HPO results", CheckHpoResultsTask.descriptor()
                .hpoParamsDir(hpoParamsDir)
                .outputDir("${workingFolder}output/")
                .debugMode(true)
                .hpoId(hpoId)
                .workingDir("${workingFolder}work/pre-eval/")
                .hyperModelClass(hyperModelClass));

        // The values are compared as the strings 'false' and 'true'; on 'false' control returns to
        // "Select HPO Experiments" and the selection, the experiment loop and this check all run
        // again, and only on 'true' do the full-eval and full-train steps run.
        addChoice("Is hpo completed")
                .when("isHpoCompleted == 'false'").returnTo(taskSelectHpoExperiments)
                .when("isHpoCompleted == 'true'")
                .build(() -> {
                    // Reads output/best-experiment.txt; the full-eval and full-train steps after
                    // it refer to the chosen experiment through expr("bestExperiment").
                    addTask("Load best experiment info", new LoadHpoResutlsTask.Descriptor()
                            .bestExperimentFile("${workingFolder}output/best-experiment.txt")
                            .workingDir("${workingFolder}work/pre-eval/"));

                    // Writes the parameter file that fullTrainBranch passes as its experiment
                    // configuration path and that the statistics save receives as
                    // extractorsFolder.
                    addTask("Save Exp. Params", SaveExperimentParamsTask.descriptor()
                            .outputFile(ComposerDefaultConfig.work_eval_config_paramsFile));

                    // ===================== Full Eval =====================
                    addTask("Set Folds FE", SetupFoldsTask.class)
                            .addParam("foldsVarName", "folds")
                            .addParam("foldsNumber", String.valueOf(numFoldsForFullEval));

                    // After "Set Folds FE" resets the fold count, the fork starts full evaluation
                    // and full training as two branches; the full-train branch does not use the
                    // fold loop.
                    addFork("Full Eval and Train")
                            .build(() -> fullEvalBranch(evaluationResultsFolder))
                            .build(this::fullTrainBranch);

                    // Runs after both fork branches. It copies the search scores, deletes from
                    // output/model/model everything except model.jar, features_index* and
                    // features_normalization.data, deletes language-model files other than .csv
                    // and .dat, deletes the features folder only under the PRODUCTION execution
                    // profile, and copies the averaged evaluation results to output.
                    addTask("CleanUp And Copy", FileUtilTask.class)
                            .addParam("paramCommands",
                                    FileUtilTask.commandBuilder()
                                            .addCommand(FileOperation.COPY_OPTIONAL, "${workingFolder}work/pre-eval/scores.csv->${workingFolder}output/hpo/scores.csv")
                                            .addCommand(FileOperation.DELETE, "${workingFolder}output/model/model/!{model\\.jar|features_index.*|features_normalization\\.data}")
                                            .addCommand(FileOperation.DELETE, "${workingFolder}output/model/languageModel/!{(.*\\.csv|.*\\.dat)}")
                                            .addCommand(FileOperation.DELETE, "${workingFolder}output/model//features/", ExecutionProfile.PRODUCTION)
                                            .addCommand(FileOperation.COPY, sourceAvgResults + " -> ${workingFolder}output/avg-evaluation-results.txt")
                                            .build()
                            );
                });
    }

    // Runs the per-fold evaluation of the best experiment, then builds the combined statistics,
    // parameters, score accuracy model and archived results from what the folds wrote into
    // evaluationResultsFolder.
    private void fullEvalBranch(String evaluationResultsFolder) {
        // Both values come from inherited getters; statisticsCalculators decides below whether the
        // classification statistics task is added at all.
        String postProcessorsConfiguration = getPostProcessors();
        String statisticsCalculators = getStatisticsCalculators();
        final String evalResultsDir = "${workingFolder}work/eval/evaluation-results/";
        // Iterates the "folds" variable as last set by "Set Folds FE", one fold-<n> context per
        // fold.
        addLoop("Eval Fold", "folds", "foldNum")
                .setContextName("fold-" + expr("foldNum"))
                .build(this::fullEvalFoldBranch);

        // Must follow the loop, since every fold copies its detailed results into this folder
        // first.
        addTask("(FE) Calc Overall Score", CalculateCrossValidationStatisticsTask.class)
                .addParam("experimentWorkingDirectory", evaluationResultsFolder);

        // save experiment params
        addTask("Save experiment parameters", StandardTasks.Experiment.saveParams("${workingFolder}output/model/config/parameters.json"));

        // Only a non-blank calculator configuration adds the statistics task. The tasks after this
        // block always run in this order: statistics save with experiment id combined-results and
        // steps from buildStepsJson, score accuracy training on default.csv, saving
        // combined-results as the best experiment into output/, and zipping.
        if (StringUtils.isNotBlank(statisticsCalculators)) {
            // calculate final predictions statistics
            addTask("Calculate statistics", new CalculateClassificationStatisticsTask.Descriptor()
                    .documentParser(ComposerUtil.getDocumentParser(configuration))
                    .inputDir("${workingFolder}input/training-set/")
                    .outputDir("${workingFolder}output/")
                    .postProcessorsConfiguration(postProcessorsConfiguration)
                    .statisticsCalculators(statisticsCalculators)
                    .calculateRawStatistics(true)
                    .resourcesDir("${workingFolder}output/resources/")
                    .evalMetaDataDir("${workingFolder}work/eval/meta-data/")
            );
        }

        // save stats and best results to work/eval/evaluation-results/
        addTask("Save Statistics To Tableau", SaveStatisticsTask.class)
                .addParam("saveExperimentId", "combined-results")
                .addParam("inputFolder", evaluationResultsFolder)
                .addParam("experimentSteps", buildStepsJson())
                .addParam("extractorsFolder", ComposerDefaultConfig.work_eval_config_paramsFile)
                .addParam("metadataOutputDir", "${workingFolder}work/eval/evaluation-results/")
                .addParam("storeScoreAccuracy", "true");

        // build score accuracy model
        addTask("Train Score Accuracy Model", new TrainScoreAccuracyModelTask.Descriptor()
                .inputFile(evaluationResultsFolder + "default.csv")
                .outputFolder("${workingFolder}output/model/")
        );

        // save final results to /output
        addTask("Save best experiment", StandardTasks.Experiment.saveBest("combined-results", "${workingFolder}output/"));

        // Comes last, so the archive of work/eval/evaluation-results/ includes the combined
        // results and the metadata the statistics save wrote there.
        addTask("Zip detailed results", ArchiveDirectoryTask.class)
                .addParam("inputFolder", "${workingFolder}work/eval/evaluation-results/")
                .addParam("outputFile", "${workingFolder}output/evaluation-results.zip");
    }

    // Adds the steps for one fold of one search experiment: train language models, extract
    // features, aggregate and convert them, train, evaluate and aggregate the evaluation results.
    // Each step passes the same experiment configuration path, and the folders are chained so each
    // step reads what the previous one wrote.
    private void preEvalFoldBranch() {
        // Read again per fold; it selects which split folder supplies both testSetForEval and
        // trainSetForTrain.
        boolean useFullTrainSetForPreEval = this.getParamAsBool("useFullTrainSetForPreeval", false);
        // Param compressFeatures, default true; only the feature-extract pipeline uses it.
        boolean compressFeatures = this.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        // Training output folder inside this fold's work directory; aggregate, train and evaluate
        // all use it.
        String foldModelFolder = ComposerDefaultConfig.work_preEval_experiment_fold_dir + "train/model/";
        // Feature-extract writes here and "(PE) Aggregate And Convert" reads the same folder as
        // featuresDir.
        String foldFeaturesDir = ComposerDefaultConfig.work_preEval_experiment_fold_dir + "/features/";
        // Example: useFullTrainSetForPreeval false and foldNum 2 give
        // ${workingFolder}work/split/pre-eval/fold2/testSet.txt; with the flag true the full-eval
        // folder replaces pre-eval.
        String testSetForEval = ((useFullTrainSetForPreEval ? "${workingFolder}work/split/full-eval/" : "${workingFolder}work/split/pre-eval/") + "fold${foldNum}/testSet.txt");
        // Evaluate writes here and "(PE) Aggregate Results" aggregates in place, input and output
        // being the same folder.
        String evalResultsFolder = ComposerDefaultConfig.work_preEval_experiment_fold_dir + "eval/";
        // Same folder choice as the test set; only the feature-extract step reads this path.
        String trainSetForTrain = ((useFullTrainSetForPreEval ? "${workingFolder}work/split/full-eval/" : "${workingFolder}work/split/pre-eval/") + "fold${foldNum}/trainSet.txt");
        String peLangModelFolder = ComposerDefaultConfig.work_languageModel_split_preEval_dir;
        // Example: experimentId 7 gives ${workingFolder}work/pre-eval/7/config/parameters.json,
        // the config path that every pre-eval step of that experiment receives.
        String experimentConfigFilePath = "${workingFolder}work/pre-eval/"
                + expr("experimentId") + "/config/"
                + "parameters.json";
        // Param threadsNumberLocalRun with default 1; only the feature-extract wrapper uses it.
        Integer threadsNumber = getParamAsInt("threadsNumberLocalRun", 1);

        //language model training for train set without excluded fold data
        addTask("(PE) Train LM", TrainLanguageModelsLauncherTask.class)
                .addParam("experimentConfigurationPath", experimentConfigFilePath)
                .addParam("inputTrainSet", ComposerDefaultConfig.work_split_preEval_fold_trainSet)
                .addParam("inputSplitFolder", ComposerDefaultConfig.work_split_preEval_fold_dir)
                .addParam("languageModelFolder", peLangModelFolder);

        // feature extract for train set without excluded fold data
        addTask("(PE) Feature Extract", new PipelineWrapperTask.Descriptor()
                .pipelineDescriptor(new DocumentClassificationFePipeline.Descriptor("(PE) Feature Extract")
                        .addParam("experimentConfigurationPath", experimentConfigFilePath)
                        .experimentId(expr("experimentId"))
                        .trainingSetFolder(trainSetForTrain)
                        .outputDir(foldFeaturesDir)
                        .languageModelFolder(peLangModelFolder)
                        .resourcesDir("${workingFolder}output/resources/")
                        .compressFeatures(compressFeatures)
                        .annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
                        .numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                        .featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
                        .numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                )
                .threadsNumber(threadsNumber)).asClusterJob(withConfig("train.pre-eval.extract-fe"), allowSeparateJobs);

        // Combines the fold's extracted features with the by-class split and writes into the fold
        // model folder that the train step uses next.
        addTask("(PE) Aggregate And Convert", new PipelineWrapperTask.Descriptor()
                .pipelineDescriptor(new DocumentClassificationAggregateAndConvertPipeline.Descriptor("(PE) Aggregate And Convert")
                        .addParam("experimentConfigurationPath", experimentConfigFilePath)
                        .addParam("experimentId", expr("experimentId"))
                        .addParam("modelFolder", foldModelFolder)
                        .addParam("featuresDir", foldFeaturesDir)
                        .addParam("splitDir", "${workingFolder}work/split/split-by-class/")))
                .asClusterJob(withConfig("train.pre-eval.aggregate-fe"), allowSeparateJobs);

        // Trains from the converted data in foldModelFolder with the experiment's configuration.
        addTask("(PE) Train", new PipelineWrapperTask.Descriptor()
                .pipelineDescriptor(new DocumentClassificationTrainOnlyPipeline.Descriptor("(PE) Train")
                        .addParam("experimentConfigurationPath", experimentConfigFilePath)
                        .addParam("experimentId", expr("experimentId"))
                        .addParam("modelFolder", foldModelFolder)))
                .asClusterJob(withConfig("train.pre-eval.train"), allowSeparateJobs);

        // run evaluate
        addTask("(PE) Evaluate", new PipelineWrapperTask.Descriptor()
                .pipelineDescriptor(new DocumentClassificationEvalPipeline.Descriptor("(PE) Evaluate")
                        .addParam("experimentConfigurationPath", experimentConfigFilePath)
                        .experimentId(expr("experimentId"))
                        .testSet(testSetForEval)
                        .evalResultsFolder(evalResultsFolder)
                        .languageModelFolder(peLangModelFolder)
                        .modelFolder(foldModelFolder)
                        .resourcesDir("${workingFolder}output/resources/")
                        .annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
                        .numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                        .featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
                        .numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))))
                .asClusterJob(withConfig("train.pre-eval.evaluate"), allowSeparateJobs);

        // Input and output are the same folder, so aggregated results are written next to the raw
        // evaluation output.
        addTask("(PE) Aggregate Results", new SimpleEvaluationResultsTask.Descriptor()
                .inputFolder(evalResultsFolder)
                .outputFolder(evalResultsFolder));
    }

    // Adds one full-evaluation fold for the best experiment, following the pre-eval fold sequence
    // but always on the full-eval split. It also passes post-processors, fold name and metadata
    // folder to evaluation, and copies this fold's results into combined-results.
    private void fullEvalFoldBranch() {
        // A non-blank value changes which folder is taken as the fold's final results and adds a
        // second aggregation step.
        String postProcessorsConfiguration = getPostProcessors();
        // Model folder for this fold only; aggregate, train and evaluate share it.
        String foldModelFolder = ComposerDefaultConfig.work_eval_fold_dir + "train/model/";
        String foldFeaturesDir = ComposerDefaultConfig.work_eval_fold_dir + "/features/";

        String trainSetForTrain = "${workingFolder}work/split/full-eval/fold${foldNum}/trainSet.txt";
        String testSetForEval = "${workingFolder}work/split/full-eval/fold${foldNum}/testSet.txt";
        String evalResultsFolder = ComposerDefaultConfig.work_eval_fold_dir + "eval/";
        // Example: foldNum 3 gives
        // ${workingFolder}work/eval/evaluation-results/combined-results/fold3/.
        final String combinedDetailedResultsDir = "${workingFolder}work/eval/evaluation-results/combined-results/fold" + expr("foldNum") + "/";
        // Example: with post-processors configured and foldNum 3 this is the post-processing
        // folder plus folds/fold3/; without them it is this fold's eval folder.
        final String evaluationResultsDir = StringUtils.isNotBlank(postProcessorsConfiguration) ?
                ComposerDefaultConfig.work_eval_post_processing_dir + "folds/fold${foldNum}/" : evalResultsFolder;
        // Param compressFeatures, default true; only the feature-extract step uses it.
        boolean compressFeatures = this.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        // Param threadsNumberLocalRun with default 1; only the feature-extract wrapper uses it.
        Integer threadsNumber = getParamAsInt("threadsNumberLocalRun", 1);

        //language model training for train set without excluded fold data
        addTask("(FE) Train LM", TrainLanguageModelsLauncherTask.class)
                .addParam("inputTrainSet", ComposerDefaultConfig.work_split_fullEval_fold_trainSet)
                .addParam("inputSplitFolder", ComposerDefaultConfig.work_split_fullEval_fold_dir)
                .addParam("languageModelFolder", ComposerDefaultConfig.work_languageModel_split_fullEval_perFold_dir);

        // feature extract for train set without excluded fold data
        addTask("(FE) Feature Extract", new PipelineWrapperTask.Descriptor()
                .pipelineDescriptor(new DocumentClassificationFePipeline.Descriptor("(FE) Feature Extract")
                        .experimentId(expr("bestExperiment"))
                        .trainingSetFolder("${workingFolder}work/split/full-eval/fold${foldNum}/trainSet.txt")
                        .outputDir(foldFeaturesDir)
                        .languageModelFolder(ComposerDefaultConfig.work_languageModel_split_fullEval_perFold_dir)
                        .resourcesDir("${workingFolder}output/resources/")
                        .compressFeatures(compressFeatures)
                        .annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
                        .numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                        .featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
                        .numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                )
                .threadsNumber(threadsNumber)).asClusterJob(withConfig("train.pre-eval.extract-fe"), allowSeparateJobs);

        // Converts this fold's features, using the by-class split, into the fold model folder for
        // the best experiment.
        addTask("(FE) Aggregate And Convert", new PipelineWrapperTask.Descriptor()
                .pipelineDescriptor(new DocumentClassificationAggregateAndConvertPipeline.Descriptor("(FE) Aggregate And Convert")
                        .addParam("experimentId", expr("bestExperiment"))
                        .addParam("modelFolder", foldModelFolder)
                        .addParam("featuresDir", foldFeaturesDir)
                        .addParam("splitDir", "${workingFolder}work/split/split-by-class/")))
                .asClusterJob(withConfig("train.full-eval.aggregate-fe"), allowSeparateJobs);

        // Trains the best experiment's model in the fold model folder filled by the previous step.
        addTask("(FE) Train", new PipelineWrapperTask.Descriptor()
                .pipelineDescriptor(new DocumentClassificationTrainOnlyPipeline.Descriptor("(FE) Train")
                        .addParam("experimentId", expr("bestExperiment"))
                        .addParam("modelFolder", foldModelFolder)))
                .asClusterJob(withConfig("train.full-eval.train"), allowSeparateJobs);

        // run evaluate
        addTask("(FE) Evaluate", new PipelineWrapperTask.Descriptor()
                .pipelineDescriptor(new DocumentClassificationEvalPipeline.Descriptor("(FE) Evaluate")
                        .experimentId(expr("bestExperiment"))
                        .testSet("${workingFolder}work/split/full-eval/fold${foldNum}/testSet.txt")
                        .evalResultsFolder(evalResultsFolder)
                        .languageModelFolder(ComposerDefaultConfig.work_languageModel_split_fullEval_perFold_dir)
                        .modelFolder(foldModelFolder)
                        .foldName(ComposerDefaultConfig.foldName)
                        .metaDataDir("${workingFolder}work/eval/meta-data/")
                        .resourcesDir("${workingFolder}output/resources/")
                        .postProcessors(postProcessorsConfiguration)
                        .annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
                        .numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                        .featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
                        .numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))))
                .asClusterJob(withConfig("train.pre-eval.evaluate"), allowSeparateJobs);

        // Aggregates plain evaluation output in place, whether or not post-processors are
        // configured.
        addTask("(FE) Aggregate Results", new SimpleEvaluationResultsTask.Descriptor()
                .inputFolder(evalResultsFolder)
                .outputFolder(evalResultsFolder));

        // When post-processors are configured, their per-fold output gets its own in-place
        // aggregation as well.
        if (StringUtils.isNotBlank(postProcessorsConfiguration)) {
            addTask("(FE) Aggregate Post-processing Results", new SimpleEvaluationResultsTask.Descriptor()
                    .inputFolder(evaluationResultsDir)
                    .outputFolder(evaluationResultsDir));
        }

        // Copies whichever folder evaluationResultsDir selected into combined-results/fold<n>/,
        // which feeds the overall score in fullEvalBranch.
        addTask("Copy detailed results", FileUtilTask.class)
                .addParam("paramCommands", FileUtilTask.buildCommands(FileOperation.COPY, evaluationResultsDir + " -> " + combinedDetailedResultsDir));
    }

    // Trains the final model for the best experiment on the whole training set, with the same
    // language-model, extract, aggregate and train sequence, and then builds the production
    // extract pipeline in output/model/.
    private void fullTrainBranch() {
        // Written under output/model; the final cleanup deletes this folder only for the
        // PRODUCTION execution profile.
        final String trainFeaturesDir = "${workingFolder}output/model//features/";
        // Passed to the production extract pipeline as processorsData.
        String postProcessorsConfiguration = getPostProcessors();
        // The parameter file written by "Save Exp. Params"; only the production extract pipeline
        // task receives it.
        String experimentConfigFilePath = ComposerDefaultConfig.work_eval_config_paramsFile;
        // Param compressFeatures, default true; only the feature-extract step uses it.
        boolean compressFeatures = this.getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
        // Param threadsNumberLocalRun with default 1; only the feature-extract wrapper uses it.
        Integer threadsNumber = getParamAsInt("threadsNumberLocalRun", 1);

        // language model training for the whole training set
        addTask("(FT) Train LM", TrainLanguageModelsLauncherTask.class)
                .addParam("inputTrainSet", "${workingFolder}input/training-set/")
                .addParam("inputSplitFolder", "${workingFolder}work/split/split-by-class/")
                .addParam("languageModelFolder", "${workingFolder}output/model/languageModel/");

        // feature extraction for all the data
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
                )
                .threadsNumber(threadsNumber)).asClusterJob(withConfig("train.pre-eval.extract-fe"), allowSeparateJobs);

        // Writes the converted data into output/model/model/, where the cleanup keeps only
        // model.jar, features_index* and features_normalization.data.
        addTask("(FT) Aggregate And Convert", new PipelineWrapperTask.Descriptor()
                .pipelineDescriptor(new DocumentClassificationAggregateAndConvertPipeline.Descriptor("(FT) Aggregate And Convert")
                        .addParam("experimentId", expr("bestExperiment"))
                        .addParam("modelFolder", "${workingFolder}output/model/model/")
                        .addParam("featuresDir", trainFeaturesDir)
                        .addParam("splitDir", "${workingFolder}work/split/split-by-class/")))
                .asClusterJob(withConfig("train.full-train.aggregate-fe"), allowSeparateJobs);

        // Trains the final model in output/model/model/, the folder the previous step filled.
        addTask("(FT) Train", new PipelineWrapperTask.Descriptor()
                .pipelineDescriptor(new DocumentClassificationTrainOnlyPipeline.Descriptor("(FT) Train")
                        .addParam("experimentId", expr("bestExperiment"))
                        .addParam("modelFolder", "${workingFolder}output/model/model/")))
                .asClusterJob(withConfig("train.full-train.train"), allowSeparateJobs);

        // run create extract pipeline from model folder task
        addTask("Create Extract Pipeline", new SingleMultiCreateProductionExtractPipelineTask.Descriptor()
                .outputFolder("${workingFolder}output/model/")
                .experimentId(expr("bestExperiment"))
                .processorsData(postProcessorsConfiguration)
                .annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
                .numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
                .featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
                .numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
                .experimentConfigurationFilePath(experimentConfigFilePath));
    }

    // Serializes a one-element list holding a single "Binary Classification" step (.results.json
    // suffix, SVM_FORMAT parser) to JSON for the experimentSteps param of the statistics save.
    private String buildStepsJson() {
        ModelStep step1 = new ModelStep("Binary Classification", ".results.json", ParserTypes.SVM_FORMAT.name());
        return GsonUtils.GSON.toJson(Collections.singletonList(step1));
    }


}
