/*
 * Composes a hyperparameter search for one field's model over the folds. A first loop builds a
 * training matrix per fold. A second loop forks, per fold, one train-and-evaluate task for each
 * parameter combination in the classifier's grid, with at most maxParallelExperiments branches at
 * once, and every branch is given the same statistics CSV. A last task reads that CSV and writes
 * its choice to the HPO working folder. Instances come only from the nested Builder, whose values
 * the private constructor copies unchanged.
 */
package com.dorsadex.automl.search.ie.composer.submodel;

import com.dorsadex.automl.search.hpo.IeEstimateAlgorithmParamTask;
import com.dorsadex.automl.search.hpo.SelectBestMlAlgorithmParamTask;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.IeAggregateAndConvertFeaturesTask;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.ml.ParamGridClassifier;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.util.Collection;

public class IeBestAlgorithmParamFinderSubComposer extends BaseSubFlowComposer {

  private final boolean compressFeatures;
  private final FieldInfo field;
  private final Classifier classifier;
  private final int maxParallelExperiments;
  private final String sequenceOutcomePostProcessor;

  private IeBestAlgorithmParamFinderSubComposer(Builder builder) {
    this.field = builder.field;
    this.sequenceOutcomePostProcessor = builder.sequenceOutcomePostProcessor;
    this.compressFeatures = builder.compressFeatures;
    this.maxParallelExperiments = builder.maxParallelExperiments;
    this.classifier = builder.classifier;
  }

  @Override
  protected void mainFlow() {
    String subModel = field.getCode();

    // All paths are built once, before the loops, and are shared by every iteration and branch;
    // ComposerDefaultConfig.foldName is the only fold-related segment in them.
    String workEvalFeatureSplitDir = ComposerDefaultConfig.work_eval_perModel_dir + "split-fe/" + ComposerDefaultConfig.foldName + "/";
    final String workEvalFeatureSplitTrainSet = workEvalFeatureSplitDir + "trainSet.txt";
    final String workEvalFeatureSplitTestSet = workEvalFeatureSplitDir + "testSet.txt";
    final String workHpoFoldDir = ComposerDefaultConfig.work_classifier_hpo_dir + ComposerDefaultConfig.foldName + "/";
    final String workHpoFoldTrainModelFolder = workHpoFoldDir + "train";
    // One file for all folds and all combinations, so the selection task at the end sees every
    // result in one place.
    final String statisticsFileName = ComposerDefaultConfig.work_classifier_hpo_dir + "hpo-algorithm-statistics.csv";
    // Evaluated while composing. A classifier that is not a ParamGridClassifier fails here with
    // ClassCastException, and an empty collection leaves the fork without tasks.
    Collection<String> hpoArgsCombinations =
        ((ParamGridClassifier) classifier).getParamGridCombinations();

    //==================HPO===================================
    // Training stage (fold-based)
    addLoop("(ML HPO) Prepare algorithm specific matrices per fold", "folds", "foldNum")
        .setContextName("fold-" + expr("foldNum")).build(() -> {
      // Uses the bestExperiment expression as experiment id and the builder's compressFeatures
      // flag. The train folder built here is what each experiment task below receives as
      // trainModelFolderName.
      addTask(ComposerUtil.addPrefix("(ML HPO) Aggregate And Convert Train Features", subModel),
          new IeAggregateAndConvertFeaturesTask.Descriptor()
              .featuresFolder(workEvalFeatureSplitTrainSet)
              .modelFolder(workHpoFoldTrainModelFolder)
              .compressFeatures(compressFeatures)
              .experimentId(expr("bestExperiment"))
      );
    });

    // maxSimultaneous caps the concurrent branches at the builder value, which is 0 if it was
    // never set.
    addLoop("(ML HPO) experiment", "folds", "foldNum").setContextName("fold-" + expr("foldNum"))
        .build(
            () -> addFork("(ML HPO) Experiment's Train+Eval").maxSimultaneous(maxParallelExperiments)
                .forEach(hpoArgsCombinations, algorithmParamCombination -> {
                      // The combination is part of the task name, which keeps the names of the
                      // fork branches distinct.
                      addTask(ComposerUtil.addPrefix(
                          "(ML HPO) Select best ML algorithm params fold-" + expr("foldNum") + "-algParam-" + algorithmParamCombination,
                          subModel),
                          new IeEstimateAlgorithmParamTask.Descriptor()
                              .modelFolder(workHpoFoldDir)
                              .trainModelFolderName(workHpoFoldTrainModelFolder)
                              .testFeaturesFileName(workEvalFeatureSplitTestSet)
                              .algorithmParamsCombination(algorithmParamCombination)
                              .statisticsFileName(statisticsFileName)
                              .sequenceTagsProcessor(sequenceOutcomePostProcessor)
                      );
                    }
                )
        );

    // Added after both loops, so it is composed once per field over the shared statistics file.
    addTask(ComposerUtil.addPrefix(
        "(ML HPO) Select best experiment param",
        subModel),
        new SelectBestMlAlgorithmParamTask.Descriptor()
            .statisticsFile(statisticsFileName)
            .outputFolder(ComposerDefaultConfig.work_classifier_hpo_dir));
  }

  /**
   * Each setter stores its argument and returns the builder, and build() checks nothing. An unset
   * field or classifier therefore causes a NullPointerException only once mainFlow runs.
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

    public IeBestAlgorithmParamFinderSubComposer build() {
      return new IeBestAlgorithmParamFinderSubComposer(this);
    }
  }
}
