/*
 * Builds the shared first stage of a workflow that compares classifier setups across
 * cross-validation folds. Subclasses supply a work folder and a task-name prefix, and call
 * mainFlow here before adding their own steps. It adds a task that fills the "folds" workflow
 * variable, then a loop over that list. For each fold, the loop runs the caller's preparation
 * flow, extracts features for the fold's test split, remaps the feature paths into a file, and
 * copies the fold's trained models into the subclass work folder. Settings come from a self-typed
 * Builder and are copied into final fields once, at construction.
 */
package com.dorsadex.automl.search.classify.composer;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.FeatureExtractClassificationTask;
import com.dorsadex.nlp.uima.workflow.model.classify.task.RemapFeaturePathsToFileTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.experiment.SetupFoldsTask;
import com.dorsadex.nlp.uima.workflow.task.util.FileUtilTask;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.composer.ComponentLimitParameters;
import com.dorsadex.vds.sdk.api.ml.Classifier;

import java.util.function.UnaryOperator;

public abstract class BaseClassificationAlgorithmFinderSubComposer extends BaseSubFlowComposer {

    protected final Classifier classifier;
    protected final ComponentLimitParameters componentLimitParameters;
    protected final boolean compressFeatures;
    protected final AutoMLDocumentParser documentParser;
    protected final int maxParallelExperiments;
    protected final int numberOfFoldsForCrossValidation;
    /**
     * Called once per fold while the preparation loop body is built, so any tasks it adds become
     * the first steps of each fold iteration.
     */
    protected final Runnable fullEvalPerFoldPreparationFlow;

    /**
     * Set from the subclass in the constructor and used as the per-fold copy target; subclasses
     * rebuild the same fold path in their own mainFlow, so the two must stay in step.
     */
    private final String experimentWorkFolder;

    protected BaseClassificationAlgorithmFinderSubComposer(final Builder<?> builder) {
        // This runs before any subclass field initializer or constructor body, so
        // getExperimentWorkFolder overrides must not rely on subclass instance state; the
        // overrides here return static config constants.
        experimentWorkFolder = getExperimentWorkFolder();
        // Builder values are copied without checks, so an unset field arrives as null, false or 0.
        classifier = builder.classifier;
        componentLimitParameters = builder.componentLimitParameters;
        compressFeatures = builder.compressFeatures;
        documentParser = builder.documentParser;
        maxParallelExperiments = builder.maxParallelExperiments;
        numberOfFoldsForCrossValidation = builder.numberOfFoldsForCrossValidation;
        fullEvalPerFoldPreparationFlow = builder.fullEvalPerFoldPreparationFlow;
    }

    protected abstract String getExperimentWorkFolder();

    protected abstract String getTaskPrefix();

    /**
     * getTaskPrefix is called on each apply, and no separator is added, so base names carry their
     * own leading spaces: with prefix "(ML HPO)", " Setup Folds" becomes "(ML HPO) Setup Folds".
     */
    private final UnaryOperator<String> createTaskName = baseName -> getTaskPrefix() + baseName;

    private void prepareDataForExperiments() {
        // Paths are built as strings holding ${...} placeholders and expr("foldNum") references
        // rather than concrete values, so one set of strings serves every fold iteration.
        final String testSetForTrain = "${workingFolder}work/split/full-eval/fold${foldNum}/testSet.txt";

        final String foldModelFolder = ComposerDefaultConfig.work_eval_fold_dir + "train/model/";
        final String foldTestFeaturesDir = ComposerDefaultConfig.work_eval_fold_dir + "test-features/";
        final String languageModelFolder = ComposerDefaultConfig.work_languageModel_split_fullEval_perFold_dir;
        final String foldConfigDir = ComposerDefaultConfig.work_eval_fold_dir + "/config/";
        // Per-fold target under the subclass work folder, e.g.
        // <experimentWorkFolder>fold<n>/train/model/; subclass estimation tasks read their models
        // from this same path.
        final String workBestAlgorithmFoldDir = experimentWorkFolder + "fold" + expr("foldNum") + "/";
        final String workBestAlgorithmFoldTrainModelFolder = workBestAlgorithmFoldDir + "train/model/";

        // Must come before the loop, because it fills the "folds" variable that this loop and the
        // subclass loops iterate, with foldNum as the per-iteration variable.
        addTask(createTaskName.apply(" Setup Folds"), new SetupFoldsTask.Builder()
                .foldsVarName("folds")
                .foldsNumber(numberOfFoldsForCrossValidation)
                .build());


        addLoop(createTaskName.apply(" prepare train/test data"), "folds", "foldNum").setContextName("fold-" + expr("foldNum"))
                .build(() -> {
                    // Runs while the loop body is composed, so the tasks it adds execute in each
                    // fold before the test feature extraction below.
                    fullEvalPerFoldPreparationFlow.run();

                    // Extracts test-split features using the fold's parameters.json and the
                    // experiment held in the bestExperiment variable. The test set file is passed
                    // as trainingSetFolder, and the time limits and ban counts come from
                    // componentLimitParameters.
                    addTask(createTaskName.apply("  Test Split Feature Extract"),
                            new FeatureExtractClassificationTask.Descriptor()
                                    .executionName(ComposerDefaultConfig.foldName)
                                    .experimentId(expr("bestExperiment"))
                                    .outputDir(foldTestFeaturesDir)
                                    .annotatorTimeLimit(componentLimitParameters.getAnnotatorTimeLimit())
                                    .compressFeatures(compressFeatures)
                                    .documentParser(documentParser)
                                    .experimentConfigurationPath(foldConfigDir + "parameters.json")
                                    .featureExtractorTimeLimit(componentLimitParameters.getFeatureExtractorTimeLimit())
                                    .languageModelFolder(languageModelFolder)
                                    .numberOfAnnotatorTimeoutsToBan(componentLimitParameters.getAnnotatorTimeoutsToBan())
                                    .numberOfFeatureExtractorTimeoutsToBan(componentLimitParameters.getNumberOfFeatureExtractorTimeoutsToBan())
                                    .resourcesDir("${workingFolder}output/resources/")
                                    .trainingSetFolder(testSetForTrain));
                    // Produces test-features/testSet.txt; subclasses pass this same path as
                    // testFeaturesFileName.
                    addTask(createTaskName.apply(" remap test features to file with paths"),
                            new RemapFeaturePathsToFileTask.Descriptor()
                                    .featureFolder(foldTestFeaturesDir)
                                    .featurePathsFile(foldTestFeaturesDir + "testSet.txt"));

                    // Copies the fold's trained model folder from the eval area into this
                    // composer's own fold folder, using the "source->target" command form.
                    addTask(createTaskName.apply(" copy train models"), StandardTasks.FileUtil.execute(FileUtilTask.commandBuilder()
                            .addCommand(FileOperation.COPY, foldModelFolder + "->" + workBestAlgorithmFoldTrainModelFolder)
                            .build()));
                });
    }

    @Override
    protected void mainFlow() {
        prepareDataForExperiments();
    }

    /**
     * Each setter returns B, so chained calls keep the concrete builder type; the unchecked casts
     * hold because each subclass passes itself as B.
     */
    public static abstract class Builder<B extends Builder<B>> {

        private Classifier classifier;
        private boolean compressFeatures;
        private AutoMLDocumentParser documentParser;
        private int maxParallelExperiments;
        private int numberOfFoldsForCrossValidation;
        private Runnable fullEvalPerFoldPreparationFlow;
        private ComponentLimitParameters componentLimitParameters;

        @SuppressWarnings("unchecked")
        public B classifier(final Classifier classifier) {
            this.classifier = classifier;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B compressFeatures(final boolean compressFeatures) {
            this.compressFeatures = compressFeatures;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B documentParser(final AutoMLDocumentParser documentParser) {
            this.documentParser = documentParser;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B maxParallelExperiments(final int maxParallelExperiments) {
            this.maxParallelExperiments = maxParallelExperiments;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B numberOfFoldsForCrossValidation(final int numberOfFoldsForCrossValidation) {
            this.numberOfFoldsForCrossValidation = numberOfFoldsForCrossValidation;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B fullEvalPerFoldPreparationFlow(final Runnable fullEvalPerFoldPreparationFlow) {
            this.fullEvalPerFoldPreparationFlow = fullEvalPerFoldPreparationFlow;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B componentLimitParameters(final ComponentLimitParameters componentLimitParameters) {
            this.componentLimitParameters = componentLimitParameters;
            return (B) this;
        }

        public abstract BaseClassificationAlgorithmFinderSubComposer build(); // builders should create instance of BaseClassificationAlgorithmFinderSubComposer's subclasses
    }
}
