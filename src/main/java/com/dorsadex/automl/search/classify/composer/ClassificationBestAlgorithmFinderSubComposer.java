/*
 * Picks the best algorithm among the members of a composite classifier, then writes that choice
 * into the experiment parameters. After the inherited fold preparation, each fold forks one
 * estimation task per algorithm name, with at most maxParallelExperiments running at once, and all
 * of them record into one statistics CSV. A selection task then reads that CSV and writes
 * best.algorithm.config. Two update steps apply that file to the global parameters.json and to
 * each fold's copy.
 */
package com.dorsadex.automl.search.classify.composer;

import com.dorsadex.automl.search.hpo.ClassificationEstimateBestAlgorithmTask;
import com.dorsadex.automl.search.hpo.SelectBestAlgorithmTask;
import com.dorsadex.automl.search.hpo.UpdateExperimentParamsTask;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.vds.sdk.ml.liblinear.CompositeClassifier;

@SuppressWarnings("WeakerAccess")
public class ClassificationBestAlgorithmFinderSubComposer extends BaseClassificationAlgorithmFinderSubComposer {

    private static final String ADDITIONAL_NAME_PART = "(ML Best Algorithm)";

    private ClassificationBestAlgorithmFinderSubComposer(final BestAlgorithmBuilder builder) {
        super(builder);
    }

    @Override
    protected String getExperimentWorkFolder() {
        return ComposerDefaultConfig.work_best_algorithm_classification_dir;
    }

    @Override
    protected String getTaskPrefix() {
        return ADDITIONAL_NAME_PART;
    }

    @Override
    protected void mainFlow() {
        super.mainFlow(); // prepares per-fold test features and train models

        // Must match the base-class copy target, which is built from getExperimentWorkFolder and
        // therefore from this same directory.
        final String workBestAlgorithmFoldDir = ComposerDefaultConfig.work_best_algorithm_classification_dir + "fold" + expr("foldNum") + "/";
        final String workBestAlgorithmFoldTrainModelFolder = workBestAlgorithmFoldDir + "train/model/";
        final String statisticsFileName = getExperimentWorkFolder() + "best-algorithm-statistics.csv";
        final String foldTestFeaturesDir = ComposerDefaultConfig.work_eval_fold_dir + "test-features/";
        final String workEvalFeatureSplitTestSet = foldTestFeaturesDir + "testSet.txt";
        final String foldConfigDir = ComposerDefaultConfig.work_eval_fold_dir + "/config/";

        // The cast throws ClassCastException while the flow is composed if the builder's
        // classifier is not a CompositeClassifier; the candidate algorithms are the keys of its
        // classifier map.
        addLoop(ADDITIONAL_NAME_PART + " experiment", "folds", "foldNum").setContextName("fold-" + expr("foldNum"))
                .build(() -> addFork(ADDITIONAL_NAME_PART + " Experiment's Train+Eval")
                        .maxSimultaneous(maxParallelExperiments)
                        .forEach(((CompositeClassifier) classifier).getClassifiersMap().keySet(),
                                algorithmName -> {
                                    // The fold reference and the algorithm name in the task name
                                    // keep each fork branch's name distinct.
                                    addTask(ADDITIONAL_NAME_PART + " Select best ML algorithm params fold-" + expr("foldNum") + "-algorithm-" + algorithmName,
                                            new ClassificationEstimateBestAlgorithmTask.ClassificationDescriptor()
                                                    .modelFolder(workBestAlgorithmFoldDir)
                                                    .trainModelFolderName(workBestAlgorithmFoldTrainModelFolder)
                                                    .testFeaturesFileName(workEvalFeatureSplitTestSet)
                                                    .algorithmName(algorithmName)
                                                    .statisticsFileName(statisticsFileName)
                                    );
                                }));

        // Runs after the whole fold loop, so the statistics file holds results for every fold and
        // algorithm before the choice is made.
        addTask(ADDITIONAL_NAME_PART + " Select best experiment param", new SelectBestAlgorithmTask.Descriptor()
                .statisticsFile(statisticsFileName)
                .outputFolder(ComposerDefaultConfig.work_best_algorithm_classification_dir)
        );

        // Reads the best.algorithm.config written by the previous task, so it must stay after the
        // selection step.
        addTask(ADDITIONAL_NAME_PART + " Update experiment params", new UpdateExperimentParamsTask.Descriptor()
                .parameterJsonFile(ComposerDefaultConfig.work_eval_dir + "config/" + "parameters.json")
                .bestAlgorithmFile(ComposerDefaultConfig.work_best_algorithm_classification_dir + "best.algorithm.config"));

        // Reuses the "folds" variable set during base preparation, so each fold's own
        // parameters.json gets the same chosen algorithm.
        addLoop(ADDITIONAL_NAME_PART + " Update experiment params for fold", "folds", "foldNum").setContextName("fold-" + expr("foldNum"))
                .build(() -> {
                    addTask(ADDITIONAL_NAME_PART + " Update experiment params for fold", new UpdateExperimentParamsTask.Descriptor()
                            .parameterJsonFile(foldConfigDir + "parameters.json")
                            .bestAlgorithmFile(ComposerDefaultConfig.work_best_algorithm_classification_dir + "best.algorithm.config"));
                });
    }

    /**
     * Its build hands itself to the private constructor, which is the way outside code creates
     * this composer.
     */
    public static class BestAlgorithmBuilder extends Builder<BestAlgorithmBuilder> {

        @Override
        public ClassificationBestAlgorithmFinderSubComposer build() {
            return new ClassificationBestAlgorithmFinderSubComposer(this);
        }
    }
}
