/*
 * Assembles a cross-validation workflow that retrains and evaluates the chosen best experiment on
 * every fold, then produces the final model outputs. mainFlow registers, in sequence, fold setup,
 * a loop whose body is built by fullEvalPerFoldFlow, parameter saving, optional statistics,
 * score-accuracy training, optional ensemble sub-model runs, model info printing, score-accuracy
 * cleanup and best-experiment saving. The per-fold body trains into a fold model folder, evaluates
 * against that fold's test set, aggregates results and copies them under combined-results, which
 * the final save step reads. All settings arrive through the nested Builder and are held in final
 * fields for both flows.
 */
package com.dorsadex.automl.search.classify.composer;

import com.dorsadex.automl.model.info.StatisticsType;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.ensemble.task.ClassificationEnsembleSubModelExecutionTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.ClassificationTrainTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.DocumentClassificationEvalTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.accuracy.TrainScoreAccuracyModelTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.SaveExperimentParamsTask;
import com.dorsadex.nlp.uima.workflow.task.experiment.SetupFoldsTask;
import com.dorsadex.nlp.uima.workflow.task.info.ClassificationPrintExtendedModelInfoTask;
import com.dorsadex.nlp.uima.workflow.task.results.SimpleEvaluationResultsTask;
import com.dorsadex.nlp.uima.workflow.task.util.FileUtilTask;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.composer.ComponentLimitParameters;
import com.dorsadex.vds.nlp.statistics.CalculateClassificationStatisticsTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Sub-flow composer configured only through Builder, since the constructor is private.
 */
public class ClassificationFullEvalModelSubComposer extends BaseSubFlowComposer {
    /**
     * When true, each fold copies the HPO parameter file and trains with HPO parameters enabled.
     */
    private final boolean classifierParamGridAvailable;
    /**
     * Only used to decide, together with the param-grid flag, whether the preparation flow runs in
     * each fold.
     */
    private final boolean classifierBestAlgorithmAvailable;
    /**
     * Dereferenced in every fold without a null check, so it must be set whenever at least one
     * fold runs.
     */
    private final ComponentLimitParameters componentLimitParameters;
    private final AutoMLDocumentParser documentParser;
    private final boolean ensembleSubModel;
    /**
     * Passed straight to SetupFoldsTask; the Builder leaves it at 0 if never set.
     */
    private final int numberOfFoldsForCrossValidation;
    /**
     * Blank or null means no post-processing: per-fold results are then read and copied from the
     * plain eval folder.
     */
    private final String postProcessorsConfiguration;
    /**
     * Blank or null skips the statistics task entirely.
     */
    private final String statisticsCalculators;
    /**
     * Selects the test set over the training set as the statistics input, and TEST_SET over CV
     * statistics.
     */
    private final boolean testSetExists;
    /**
     * Invoked inside each fold body only when neither classifier flag is set, so its tasks land in
     * the loop; it must be non-null in that case or run() throws NullPointerException.
     */
    private final Runnable fullEvalPerFoldPreparationFlow;

    /**
     * Copies every builder value as is, with no validation or defaults beyond Java's field
     * defaults.
     */
    private ClassificationFullEvalModelSubComposer(Builder builder) {
        documentParser = builder.documentParser;
        numberOfFoldsForCrossValidation = builder.numberOfFoldsForCrossValidation;
        testSetExists = builder.testSetExists;
        ensembleSubModel = builder.ensembleSubModel;
        statisticsCalculators = builder.statisticsCalculators;

        postProcessorsConfiguration = builder.postProcessorsConfiguration;
        componentLimitParameters = builder.componentLimitParameters;

        fullEvalPerFoldPreparationFlow = builder.fullEvalPerFoldPreparationFlow;

        classifierParamGridAvailable = builder.classifierParamGridAvailable;
        classifierBestAlgorithmAvailable = builder.classifierBestAlgorithmAvailable;
    }

    @Override
    protected void mainFlow() {
        // Publishes the fold list under the variable name "folds", which the loop below must
        // iterate by that exact name.
        addTask(
                "(FE) Setup Folds",
                new SetupFoldsTask.Builder()
                        .foldsVarName("folds")
                        .foldsNumber(numberOfFoldsForCrossValidation)
                        .build()
        );

        // Iterates "folds", binding each element to foldNum; the context name embeds the foldNum
        // expression so every iteration runs under its own fold-specific context.
        addLoop(
                "Eval Fold",
                "folds", "foldNum"
        )
                .setContextName("fold-" + expr("foldNum"))
                .build(this::fullEvalPerFoldFlow);


        addTask(
                "Save experiment parameters",
                SaveExperimentParamsTask.descriptor()
                        .outputFile(ComposerDefaultConfig.work_eval_config_paramsFile)
        );

        // StringUtils.isNotBlank treats null, empty and whitespace-only strings as absent, so any
        // of these skips the task.
        if (StringUtils.isNotBlank(statisticsCalculators)) {
            // Input directory example: testSetExists true reads input/test-set/, false falls back
            // to input/training-set/.
            addTask("Calculate statistics", new CalculateClassificationStatisticsTask.Descriptor()
                    .documentParser(documentParser)
                    .inputDir(testSetExists
                            ? "${workingFolder}input/test-set/"
                            : "${workingFolder}input/training-set/")
                    .postProcessorsConfiguration(postProcessorsConfiguration)
                    .statisticsCalculators(statisticsCalculators)
                    .calculateRawStatistics(true)
                    .evalMetaDataDir("${workingFolder}work/eval/meta-data/")
                    .resourcesDir("${workingFolder}output/resources/")
                    .outputDir("${workingFolder}output/")
            );
        }

        // Added unconditionally and reads final/score-accuracy/default.csv; it must stay ahead of
        // the cleanup task below, which deletes that folder in the production profile.
        addTask("Train Score Accuracy Model", new TrainScoreAccuracyModelTask.Descriptor()
                .inputFile("${workingFolder}output/statistics/final/score-accuracy/default.csv")
                .outputFolder("${workingFolder}output/model/")
        );

        // Both ensemble runs write into output/model/, the same folder the score-accuracy model is
        // written to.
        if (ensembleSubModel) {
            addTask("Ensemble SubModel Execute on trainingSet", new ClassificationEnsembleSubModelExecutionTask.Descriptor()
                    .documentParser(documentParser)
                    .inputDir("${workingFolder}input/training-set/")
                    .evalMetaDataDir("${workingFolder}work/eval/meta-data/")
                    .resourcesDir("${workingFolder}output/resources/")
                    .workingDir("${workingFolder}output/model/")
            );

            // The test-set run is only added when a test set exists; the training-set run always
            // happens for ensemble sub-models.
            if (testSetExists) {
                addTask("Ensemble SubModel Execute on testSet", new ClassificationEnsembleSubModelExecutionTask.Descriptor()
                        .documentParser(documentParser)
                        .inputDir("${workingFolder}input/test-set/")
                        .evalMetaDataDir("${workingFolder}work/eval/meta-data/")
                        .resourcesDir("${workingFolder}output/resources/")
                        .workingDir("${workingFolder}output/model/")
                );
            }
        }

        // The statistics type mirrors the input choice above: TEST_SET when a test set exists,
        // otherwise cross-validation (CV) statistics.
        addTask("Print extended model information", new ClassificationPrintExtendedModelInfoTask.ClassificationDescriptor()
                .outputFolder("${workingFolder}output/")
                .statisticsType(testSetExists ? StatisticsType.TEST_SET : StatisticsType.CV)
                .statisticsFolder("${workingFolder}output/statistics/final/")
                .numberOfDocumentsByTargetFileName(
                        "${workingFolder}work/split/split-by-class/_number_of_documents_by_class")
        );

        // Deletes both final and raw score-accuracy statistics, only under
        // ExecutionProfile.PRODUCTION, after the accuracy model and model info have already
        // consumed them.
        addTask("CleanUp statistics dir", StandardTasks.FileUtil.execute(FileUtilTask.commandBuilder()
                .addCommand(FileOperation.DELETE, "${workingFolder}output/statistics/final/score-accuracy/", ExecutionProfile.PRODUCTION)
                .addCommand(FileOperation.DELETE, "${workingFolder}output/statistics/raw/score-accuracy/", ExecutionProfile.PRODUCTION)
                .build()
        ));

        // Reads "combined-results", which is filled by the per-fold "Copy detailed results" step,
        // so it must run after the fold loop.
        addTask("Save best experiment", StandardTasks.Experiment.saveBest("combined-results", "${workingFolder}output/"));
    }

    /**
     * Adds tasks to the current loop body once per fold; paths use either the ${foldNum}
     * placeholder or expr("foldNum"), both resolved per iteration.
     */
    private void fullEvalPerFoldFlow() {
        String foldModelFolder = ComposerDefaultConfig.work_eval_fold_dir + "train/model/";
        String testSetForEval = "${workingFolder}work/split/full-eval/fold${foldNum}/testSet.txt";
        String evalResultsFolder = ComposerDefaultConfig.work_eval_fold_dir + "eval/";
        String combinedDetailedResultsDir = "${workingFolder}work/eval/evaluation-results/combined-results/fold" + expr("foldNum") + "/";
        // Example: with a non-blank post-processing configuration, fold 2 resolves to the
        // post-processing folds/fold2/ folder; otherwise this is the same folder as
        // evalResultsFolder.
        String evaluationResultsDir = StringUtils.isNotBlank(postProcessorsConfiguration)
                ? ComposerDefaultConfig.work_eval_post_processing_dir + "folds/fold${foldNum}/"
                : evalResultsFolder;

        String languageModelFolder = ComposerDefaultConfig.work_languageModel_split_fullEval_perFold_dir;
        // Shared by training and evaluation so both read the same parameters.json for the fold.
        String foldConfigDir = ComposerDefaultConfig.work_eval_fold_dir + "/config/";

        // Three cases: neither flag set runs the supplied preparation flow; param grid set
        // (regardless of the other flag) copies HPO params; only best algorithm set adds nothing
        // here.
        if (!classifierParamGridAvailable && !classifierBestAlgorithmAvailable) {
            fullEvalPerFoldPreparationFlow.run();
        } else if (classifierParamGridAvailable) {
            // COPY_OPTIONAL copies model.hpo.params from the HPO folder into the fold model
            // folder, where the HPO-enabled training below expects it.
            addTask("(FE) Copy best algorithm params", StandardTasks.FileUtil.execute(FileOperation.COPY_OPTIONAL, ComposerDefaultConfig.work_classifier_hpo_dir + "model.hpo.params" + " -> " + foldModelFolder + "model.hpo.params"));
        }

        // Trains the experiment named by the bestExperiment variable into foldModelFolder; HPO
        // parameter use follows the same flag as the copy above.
        addTask("(FE) Train", new ClassificationTrainTask.Descriptor()
                .experimentId(expr("bestExperiment"))
                .modelFolder(foldModelFolder)
                .hpoAlgorithmParamEnabled(classifierParamGridAvailable)
                .parameter("experimentConfigurationPath", foldConfigDir + "parameters.json")
        );

        // Evaluates the model just trained in foldModelFolder on this fold's testSet.txt, applying
        // post-processors and the component time limits and timeout bans.
        addTask(
                "(FE) Evaluate",
                new DocumentClassificationEvalTask.Descriptor()
                        .experimentId(expr("bestExperiment"))
                        .testSet(testSetForEval)
                        .evalResultsFolder(evalResultsFolder)
                        .languageModelFolder(languageModelFolder)
                        .modelFolder(foldModelFolder)
                        .foldName(ComposerDefaultConfig.foldName)
                        .metaDataDir("${workingFolder}work/eval/meta-data/")
                        .resourcesDir("${workingFolder}output/resources/")
                        .documentParser(documentParser)
                        .postProcessors(postProcessorsConfiguration)
                        .annotatorTimeLimit(componentLimitParameters.getAnnotatorTimeLimit())
                        .numberOfAnnotatorTimeoutsToBan(componentLimitParameters.getAnnotatorTimeoutsToBan())
                        .featureExtractorTimeLimit(componentLimitParameters.getFeatureExtractorTimeLimit())
                        .numberOfFeatureExtractorTimeoutsToBan(componentLimitParameters.getNumberOfFeatureExtractorTimeoutsToBan())
                        .experimentConfigurationPath(foldConfigDir + "parameters.json")
                        .submodelsResultsDir("${workingFolder}input/submodels/")
        );

        // Aggregates in place, reading and writing the same folder.
        addTask("(FE) Aggregate Results",
                new SimpleEvaluationResultsTask.Descriptor()
                        .inputFolder(evalResultsFolder)
                        .outputFolder(evalResultsFolder)
        );

        // A second in-place aggregation over the post-processing output, needed because
        // evaluationResultsDir differs from evalResultsFolder only in this case.
        if (StringUtils.isNotBlank(postProcessorsConfiguration)) {
            addTask("(FE) Aggregate Post-processing Results",
                    new SimpleEvaluationResultsTask.Descriptor()
                            .inputFolder(evaluationResultsDir)
                            .outputFolder(evaluationResultsDir));
        }

        // Copies whichever results folder was chosen above into the per-fold combined-results
        // folder that the final save step reads.
        addTask("Copy detailed results", FileUtilTask.class)
                .addParam("paramCommands", FileUtilTask.buildCommands(FileOperation.COPY, evaluationResultsDir + "->" + combinedDetailedResultsDir));


    }

    /**
     * Unset fields keep Java defaults: false, 0 or null; build() checks none of them.
     */
    public static class Builder {
        private boolean classifierParamGridAvailable;
        private boolean classifierBestAlgorithmAvailable;
        private AutoMLDocumentParser documentParser;
        private boolean ensembleSubModel;
        private int numberOfFoldsForCrossValidation;
        private String postProcessorsConfiguration;
        private String statisticsCalculators;
        private boolean testSetExists;
        private Runnable fullEvalPerFoldPreparationFlow;
        private ComponentLimitParameters componentLimitParameters;

        public Builder classifierParamGridAvailable(boolean classifierParamGridAvailable) {
            this.classifierParamGridAvailable = classifierParamGridAvailable;
            return this;
        }

        public Builder classifierBestAlgorithmAvailable(boolean classifierBestAlgorithmAvailable) {
            this.classifierBestAlgorithmAvailable = classifierBestAlgorithmAvailable;
            return this;
        }

        public Builder documentParser(AutoMLDocumentParser documentParser) {
            this.documentParser = documentParser;
            return this;
        }

        public Builder ensembleSubModel(boolean ensembleSubModel) {
            this.ensembleSubModel = ensembleSubModel;
            return this;
        }

        public Builder numberOfFoldsForCrossValidation(int numberOfFoldsForCrossValidation) {
            this.numberOfFoldsForCrossValidation = numberOfFoldsForCrossValidation;
            return this;
        }

        public Builder postProcessorsConfiguration(String postProcessorsConfiguration) {
            this.postProcessorsConfiguration = postProcessorsConfiguration;
            return this;
        }

        public Builder statisticsCalculators(String statisticsCalculators) {
            this.statisticsCalculators = statisticsCalculators;
            return this;
        }

        public Builder testSetExists(boolean testSetExists) {
            this.testSetExists = testSetExists;
            return this;
        }

        /**
         * Stored for reuse: the same Runnable is run once in each fold's body.
         */
        public Builder fullEvalPerFoldPreparationFlow(Runnable fullEvalPerFoldPreparationFlow) {
            this.fullEvalPerFoldPreparationFlow = fullEvalPerFoldPreparationFlow;
            return this;
        }

        public Builder componentLimitParameters(ComponentLimitParameters componentLimitParameters) {
            this.componentLimitParameters = componentLimitParameters;
            return this;
        }

        /**
         * Creates the composer with the current builder values; the builder can be changed and
         * reused afterwards.
         */
        public ClassificationFullEvalModelSubComposer build() {
            return new ClassificationFullEvalModelSubComposer(this);
        }
    }
}
