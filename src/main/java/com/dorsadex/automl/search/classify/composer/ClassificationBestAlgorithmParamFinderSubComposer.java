/*
 * Searches a classifier parameter grid. After the inherited fold preparation, each fold forks one
 * estimation task per grid combination, with at most maxParallelExperiments running at once, and
 * all of them write to one statistics CSV under the HPO work folder. A final task reads that CSV
 * and writes its selection to the same folder; unlike the best-algorithm composer, no
 * parameters.json is updated here.
 */
package com.dorsadex.automl.search.classify.composer;

import com.dorsadex.automl.search.hpo.ClassificationEstimateAlgorithmParamTask;
import com.dorsadex.automl.search.hpo.SelectBestMlAlgorithmParamTask;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.vds.sdk.api.ml.ParamGridClassifier;

import java.util.Collection;

@SuppressWarnings("WeakerAccess")
public class ClassificationBestAlgorithmParamFinderSubComposer extends BaseClassificationAlgorithmFinderSubComposer {

    private static final String ADDITIONAL_NAME_PART = "(ML HPO)";

    private ClassificationBestAlgorithmParamFinderSubComposer(final AlgorithmParamsBuilder builder) {
        super(builder);
    }

    @Override
    protected String getExperimentWorkFolder() {
        return ComposerDefaultConfig.work_classifier_hpo_dir;
    }

    @Override
    protected String getTaskPrefix() {
        return ADDITIONAL_NAME_PART;
    }

    @Override
    protected void mainFlow() {
        super.mainFlow(); // prepares per-fold test features and train models

        // Matches the base-class copy target, since getExperimentWorkFolder returns this same
        // directory.
        final String workHpoFoldDir = ComposerDefaultConfig.work_classifier_hpo_dir + "fold" + expr("foldNum") + "/";
        final String workHpoFoldTrainModelFolder = workHpoFoldDir + "train/model/";
        final String statisticsFileName = ComposerDefaultConfig.work_classifier_hpo_dir + "hpo-algorithm-statistics.csv";
        final String foldTestFeaturesDir = ComposerDefaultConfig.work_eval_fold_dir + "test-features/";
        final String workEvalFeatureSplitTestSet = foldTestFeaturesDir + "testSet.txt";

        // Fetched once at composition and reused for every fold. The cast throws
        // ClassCastException if the classifier is not a ParamGridClassifier, and an empty
        // collection adds no estimation tasks.
        Collection<String> hpoArgsCombinations = ((ParamGridClassifier) classifier).getParamGridCombinations();

        addLoop(ADDITIONAL_NAME_PART + " experiment", "folds", "foldNum").setContextName("fold-" + expr("foldNum"))
                .build(() -> addFork(ADDITIONAL_NAME_PART + " Experiment's Train+Eval")
                        .maxSimultaneous(maxParallelExperiments)
                        .forEach(hpoArgsCombinations,
                                algorithmParamCombination -> {
                                    // The fold reference and the combination string in the task
                                    // name keep names distinct across branches and folds.
                                    addTask(ADDITIONAL_NAME_PART + " Select best ML algorithm params fold-" + expr("foldNum") + "-algParam-" + algorithmParamCombination,
                                            new ClassificationEstimateAlgorithmParamTask.Descriptor()
                                                    .modelFolder(workHpoFoldDir)
                                                    .trainModelFolderName(workHpoFoldTrainModelFolder)
                                                    .testFeaturesFileName(workEvalFeatureSplitTestSet)
                                                    .algorithmParamsCombination(algorithmParamCombination)
                                                    .statisticsFileName(statisticsFileName)
                                    );
                                }));

        // Placed after the fold loop, so the statistics cover every fold and combination before
        // selection.
        addTask(ADDITIONAL_NAME_PART + " Select best experiment param", new SelectBestMlAlgorithmParamTask.Descriptor()
                .statisticsFile(statisticsFileName)
                .outputFolder(ComposerDefaultConfig.work_classifier_hpo_dir)
        );
    }

    /**
     * Its build hands itself to the private constructor, which is the way outside code creates
     * this composer.
     */
    public static class AlgorithmParamsBuilder extends Builder<AlgorithmParamsBuilder> {

        @Override
        public ClassificationBestAlgorithmParamFinderSubComposer build() {
            return new ClassificationBestAlgorithmParamFinderSubComposer(this);
        }
    }
}
