/*
 * Composes the search for the best algorithm for one field's model. A first loop builds a training
 * matrix per fold. A second loop forks, per fold, one train-and-evaluate task for each algorithm
 * name in the composite classifier's map, capped at maxParallelExperiments at once, and all
 * branches share one statistics CSV. A selection task then gets that CSV and the best-algorithm
 * folder. A last task combines best.algorithm.config from that folder with parameters.json in the
 * per-model evaluation config folder, the same config folder the tokenizer sub-flow writes to.
 * Instances come only from the nested Builder.
 */
package com.dorsadex.automl.search.ie.composer.submodel;

import com.dorsadex.automl.search.hpo.IeEstimateBestAlgorithmTask;
import com.dorsadex.automl.search.hpo.SelectBestAlgorithmTask;
import com.dorsadex.automl.search.hpo.UpdateExperimentParamsTask;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.IeAggregateAndConvertFeaturesTask;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.ml.liblinear.CompositeClassifier;

public class IeBestAlgorithmSubComposer extends BaseSubFlowComposer {

  private final boolean compressFeatures;
  private final FieldInfo field;
  private final Classifier classifier;
  private final int maxParallelExperiments;
  private final String sequenceOutcomePostProcessor;

  private IeBestAlgorithmSubComposer(Builder builder) {
    this.field = builder.field;
    this.sequenceOutcomePostProcessor = builder.sequenceOutcomePostProcessor;
    this.compressFeatures = builder.compressFeatures;
    this.maxParallelExperiments = builder.maxParallelExperiments;
    this.classifier = builder.classifier;
  }

  @Override
  protected void mainFlow() {
    String subModel = field.getCode();

    String workEvalFeatureSplitDir = ComposerDefaultConfig.work_eval_perModel_dir + "split-fe/" + ComposerDefaultConfig.foldName + "/";
    final String workEvalFeatureSplitTrainSet = workEvalFeatureSplitDir + "trainSet.txt";
    final String workEvalFeatureSplitTestSet = workEvalFeatureSplitDir + "testSet.txt";
    // Same layout as the parameter search, but under work_best_algorithm_ie_dir, so the two
    // searches keep separate train folders and statistics files.
    final String workBestAlgorithmFoldDir = ComposerDefaultConfig.work_best_algorithm_ie_dir + ComposerDefaultConfig.foldName + "/";
    final String workBestAlgorithmFoldTrainModelFolder = workBestAlgorithmFoldDir + "train";
    // Shared by every fold and every algorithm branch, so the selection task finds all results in
    // this one file.
    final String statisticsFileName = ComposerDefaultConfig.work_best_algorithm_ie_dir + "best-algorithm-statistics.csv";

    //==================Best Algorithm===================================
    // Training stage (fold-based)
    addLoop("(ML Best Algorithm) Prepare algorithm specific matrices per fold", "folds", "foldNum")
        .setContextName("fold-" + expr("foldNum")).build(() -> {
      // The train folder built here is the trainModelFolderName passed to every algorithm branch
      // of the same fold.
      addTask(ComposerUtil.addPrefix("(ML Best Algorithm) Aggregate And Convert Train Features", subModel),
          new IeAggregateAndConvertFeaturesTask.Descriptor()
              .featuresFolder(workEvalFeatureSplitTrainSet)
              .modelFolder(workBestAlgorithmFoldTrainModelFolder)
              .compressFeatures(compressFeatures)
              .experimentId(expr("bestExperiment"))
      );
    });

    // A classifier that is not composite fails with ClassCastException during composition. Each
    // key of the classifier map becomes one branch; an empty map means no experiments.
    addLoop("(ML Best Algorithm) experiment", "folds", "foldNum").setContextName("fold-" + expr("foldNum"))
        .build(
            () -> addFork("(ML Best Algorithm) Experiment's Train+Eval").maxSimultaneous(maxParallelExperiments)
                .forEach(
                    ((CompositeClassifier) classifier).getClassifiersMap().keySet(),
                    algorithmName -> {
                      // The fold number and algorithm name both go into the task name, which keeps
                      // the fork branch names distinct; the name is also passed to the task as
                      // algorithmName.
                      addTask(ComposerUtil.addPrefix(
                          "(ML Best Algorithm) Select best ML algorithm params fold-" + expr(
                              "foldNum") + "-algorithm-" + algorithmName,
                          subModel),
                          new IeEstimateBestAlgorithmTask.IeDescriptor()
                              .sequenceTagsProcessor(sequenceOutcomePostProcessor)
                              .modelFolder(workBestAlgorithmFoldDir)
                              .trainModelFolderName(workBestAlgorithmFoldTrainModelFolder)
                              .testFeaturesFileName(workEvalFeatureSplitTestSet)
                              .algorithmName(algorithmName)
                              .statisticsFileName(statisticsFileName)
                      );
                    }
                )
        );

    // Composed once, after both loops, over the shared statistics file.
    addTask(ComposerUtil.addPrefix(
        "(ML Best Algorithm) Select best experiment param",
        subModel),
        new SelectBestAlgorithmTask.Descriptor()
            .statisticsFile(statisticsFileName)
            .outputFolder(ComposerDefaultConfig.work_best_algorithm_ie_dir));

    // Depends on the selection task above, because best.algorithm.config is read from the same
    // work_best_algorithm_ie_dir that task was given as its output folder.
    addTask(ComposerUtil.addPrefix(
        "Update experiment params",
        subModel),
        new UpdateExperimentParamsTask.Descriptor()
            .parameterJsonFile(ComposerDefaultConfig.work_eval_perModel_dir + "config/" + "parameters.json")
            .bestAlgorithmFile(ComposerDefaultConfig.work_best_algorithm_ie_dir + "best.algorithm.config")
    );
  }

  /**
   * Follows the same contract as the parameter-search builder: setters store their argument and
   * return this, and build() validates nothing. An unset maxParallelExperiments reaches
   * maxSimultaneous as 0.
   */
  public static class Builder {

    private FieldInfo field;
    private String sequenceOutcomePostProcessor;
    private boolean compressFeatures;
    private int maxParallelExperiments;
    private Classifier classifier;

    public Builder field(FieldInfo field) {
      this.field = field;
      return this;
    }

    public Builder sequenceOutcomePostProcessor(String sequenceOutcomePostProcessor) {
      this.sequenceOutcomePostProcessor = sequenceOutcomePostProcessor;
      return this;
    }

    public Builder compressFeatures(boolean compressFeatures) {
      this.compressFeatures = compressFeatures;
      return this;
    }

    public Builder maxParallelExperiments(int maxParallelExperiments) {
      this.maxParallelExperiments = maxParallelExperiments;
      return this;
    }

    public Builder classifier(Classifier classifier) {
      this.classifier = classifier;
      return this;
    }

    public IeBestAlgorithmSubComposer build() {
      return new IeBestAlgorithmSubComposer(this);
    }
  }
}
