/*
 * Builds the full-train workflow for a classification model by registering tasks on the base
 * sub-flow composer in a fixed order. It copies the evaluated parameters and extractor ids into
 * the model config folder and trains every language model in a fork. It then extracts, filters and
 * chi-square-selects features, extracts the final features limited to the selected hashes,
 * aggregates them, trains the model and moves the statistics into the model folder. The tasks are
 * linked only through shared path strings: many read files that earlier tasks write, so the order
 * of registration matters. The nested Builder collects the settings, which mainFlow reads as final
 * fields. Flags and the execution profile decide which optional tasks are added.
 */
package com.dorsadex.automl.search.classify.composer;

import com.dorsadex.automl.search.classify.task.SelectBestFeaturesTask;
import com.dorsadex.automl.search.heuristic.classification.MaxChiSquareFeSelectionHeuristic;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelFE;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelParametersBuilder;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.ClassificationAggregateAndConvertFeaturesTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.ClassificationTrainTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.FastFeatureExtractClassificationTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.FeatureExtractClassificationTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.FeatureFilteringClassificationTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.FeatureMappingTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.WriteClassificationFeatureImportanceHeuristicTask;
import com.dorsadex.nlp.uima.workflow.model.classify.pipeline.WriteClassificationFeatureImportanceLiblinearTask;
import com.dorsadex.nlp.uima.workflow.model.common.pipeline.FeatureOutcomeStatisticsTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.util.FileUtilTask;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.composer.ComponentLimitParameters;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Map;
import java.util.Set;

public class ClassificationFullTrainModelSubComposer extends BaseSubFlowComposer {

  /**
   * Minimum feature frequency passed to the filtering task; it stays null if the builder never set
   * it.
   */
  private final Integer minFrequency;
  private final AutoMLDocumentParser documentParser;
  /**
   * Supplies the time limits and timeout-ban counts for both extraction tasks; mainFlow
   * dereferences it directly, so a null value throws a NullPointerException there.
   */
  private final ComponentLimitParameters componentLimitParameters;
  private final boolean compressFeatures;
  /**
   * When true, adds the optional copy of the tuned algorithm parameters and tells the train task
   * to use them.
   */
  private final boolean classifierParamGridAvailable;
  private final boolean balanceWeights;
  private final boolean applyL2Norm;
  /**
   * Each element becomes its own language-model sub-flow inside the training fork.
   */
  private final Set<LanguageModelFE<Element>> lmExtractors;
  /**
   * Gates the two feature-importance tasks and is also passed to the final extraction task.
   */
  private final boolean enableFeatureImportanceExplanation;
  private final Integer featureImportanceCount;

  /**
   * Reachable only through Builder.build(); the set reference is stored as given, so the composer
   * and the caller share the same set object.
   */
  private ClassificationFullTrainModelSubComposer(Builder builder) {
    super();
    this.minFrequency = builder.minFrequency;
    this.documentParser = builder.documentParser;
    this.componentLimitParameters = builder.componentLimitParameters;
    this.compressFeatures = builder.compressFeatures;
    this.classifierParamGridAvailable = builder.classifierParamGridAvailable;
    this.balanceWeights = builder.balanceWeights;
    this.applyL2Norm = builder.applyL2Norm;
    this.lmExtractors = builder.lmExtractors;
    this.enableFeatureImportanceExplanation = builder.enableFeatureImportanceExplanation;
    this.featureImportanceCount = builder.featureImportanceCount;
  }

  /**
   * Full-train flow: copies the evaluated configuration, trains the language models,
   * extracts, filters and selects features for the best experiment and trains the
   * final classification model.
   */
  @Override
  protected void mainFlow() {

    // paths configuration
    String modelFolder = "${workingFolder}output/model/";
    String fastFeaturesFolder = modelFolder + "/fast-features/";
    String configFolder = modelFolder + "config/";

    String filteredFeaturesFile = modelFolder + "filtered-features.txt";
    String featuresHeuristicFolder = modelFolder + "/heuristic/";
    String bestFeatureHashesFile = featuresHeuristicFolder + "best-features-hashes.txt";
    String bestExtractorsIdsOutputPath = featuresHeuristicFolder + "extractors-id-best.txt";
    String bestFeatureNorms = featuresHeuristicFolder + "best-features-norms.csv";
    String finalFeaturesFolder = modelFolder + "/features/";
    String modelTargetFolder = modelFolder + "model/";
    String featureImportanceExplanationFolder = modelFolder + "features-importance/";
    String resourcesDir = "${workingFolder}output/resources/";
    String languageModelFolder = modelFolder + "languageModel/";
    String trainingSetFolder = "${workingFolder}input/training-set/";
    String submodelsResultsDir = "${workingFolder}input/submodels/";
    String experimentConfigurationPath = configFolder + "parameters.json";
    // The evaluation config files are copied from these source paths into configFolder, so later
    // tasks read the model's own copy.
    final String configSourcePath = ComposerDefaultConfig.work_eval_config_dir + "/" + "parameters.json";
    final String extractorsIdsSourcePath = ComposerDefaultConfig.work_eval_config_dir + "/" + "extractor-ids.txt";
    final String extractorsIdsTargetPath = configFolder + "extractor-ids.txt";


    // A single map instance is built once and handed to every language-model sub-flow; the
    // document parser is added after build() as an extra entry.
    Map<String, Object> lmParameters = new LanguageModelParametersBuilder(params)
        .inputDir(trainingSetFolder)
        .outputDir(languageModelFolder + "/default/")
        .trainingSetFolder("${workingFolder}work/split/split-by-class/")
        .configDir(experimentConfigurationPath)
        .build();
    lmParameters.put("autoMLDocumentParser", documentParser);

    // tasks
    addTask("(FT) Copy Param to fold", FileUtilTask.class)
        .addParam("paramCommands",
            FileUtilTask.commandBuilder()
                .addCommand(FileOperation.COPY, configSourcePath + "->" + experimentConfigurationPath)
                .build());

    // Places extractor-ids.txt in configFolder, which the fast extraction and feature selection
    // tasks receive as their config folder.
    addTask("(FT) Copy Extractors ids", FileUtilTask.class)
        .addParam("paramCommands",
            FileUtilTask.commandBuilder()
                .addCommand(FileOperation.COPY, extractorsIdsSourcePath + "->" + extractorsIdsTargetPath)
                .build());

    // Adds one sub-flow per language-model extractor, named by its code, all sharing lmParameters.
    // The results land under languageModelFolder, which both extraction tasks read.
    addFork("(FT) Train Language Models Flow")
        .forEach(lmExtractors, languageModel -> addSubFlow(
            "(FT) LM Flow " + languageModel.getLanguageModelCode(),
            languageModel.getSubflowComposer(),
            lmParameters));


    // First extraction pass over the training set for the experiment given by the "bestExperiment"
    // expression. The expression is passed instead of a fixed id. It writes to fastFeaturesFolder,
    // and the filtering, selection and heuristic-importance steps all read that folder.
    addTask("(FT) Fast Feature Extract",
        new FastFeatureExtractClassificationTask.Descriptor()
            .feComponentRegistryPath(ComposerDefaultConfig.work_eval_component_register_dir)
            .feConfigFolder(configFolder)
            .executionName("full-train")
            .experimentId(expr("bestExperiment"))
            .outputDir(fastFeaturesFolder)
            .submodelsResultsDir(submodelsResultsDir)
            .languageModelFolder(languageModelFolder)
            .annotatorTimeLimit(componentLimitParameters.getAnnotatorTimeLimit())
            .compressFeatures(compressFeatures)
            .documentParser(documentParser)
            .featureExtractorTimeLimit(componentLimitParameters.getFeatureExtractorTimeLimit())
            .experimentConfigurationPath(experimentConfigurationPath)
            .numberOfAnnotatorTimeoutsToBan(componentLimitParameters.getAnnotatorTimeoutsToBan())
            .numberOfFeatureExtractorTimeoutsToBan(componentLimitParameters.getNumberOfFeatureExtractorTimeoutsToBan())
            .resourcesDir(resourcesDir)
            .trainingSetFolder(trainingSetFolder)
    );

    // Reads the fast features and writes filtered-features.txt, applying minFrequency as the
    // minimum feature frequency.
    addTask("(FT) Feature Filtering",
        new FeatureFilteringClassificationTask.Descriptor()
            .fastFeaturesFolder(fastFeaturesFolder)
            .filteredFeaturesFile(filteredFeaturesFile)
            .minFeaturesFrequency(minFrequency)
    );

    // Scores the filtered features with the max chi-square heuristic and writes its results into
    // featuresHeuristicFolder. Later tasks read best-features-hashes.txt and
    // best-features-norms.csv from that folder, although this task receives only the folder path
    // and the extractor-ids output path.
    addTask("(FT) Select best features",
        new SelectBestFeaturesTask.Descriptor()
            .configPath(configFolder)
            .componentRegisterPath(ComposerDefaultConfig.work_eval_component_register_dir)
            .compressFeatures(compressFeatures)
            .balanceWeights(balanceWeights)
            .applyL2Norm(applyL2Norm)
            .featuresFolder(fastFeaturesFolder)
            .filteredFeaturesFile(filteredFeaturesFile)
            .heuristicOutputPath(featuresHeuristicFolder)
            .bestExtractorsIdsOutputPath(bestExtractorsIdsOutputPath)
            .classificationHeuristic(new MaxChiSquareFeSelectionHeuristic())
    );

    // Second extraction pass, limited by bestFeatureHashesFile. Its output in finalFeaturesFolder
    // is the input for statistics, aggregation, training and both explanation tasks.
    addTask("(FT) Feature Extract",
        new FeatureExtractClassificationTask.Descriptor()
            .explainFeatureImportance(enableFeatureImportanceExplanation)
            .submodelsResultsDir(submodelsResultsDir)
            .experimentId(expr("bestExperiment"))
            .languageModelFolder(languageModelFolder)
            .outputDir(finalFeaturesFolder)
            .annotatorTimeLimit(componentLimitParameters.getAnnotatorTimeLimit())
            .compressFeatures(compressFeatures)
            .documentParser(documentParser)
            .bestFeatureHashesFile(bestFeatureHashesFile)
            .experimentConfigurationPath(experimentConfigurationPath)
            .featureExtractorTimeLimit(componentLimitParameters.getFeatureExtractorTimeLimit())
            .numberOfAnnotatorTimeoutsToBan(componentLimitParameters.getAnnotatorTimeoutsToBan())
            .numberOfFeatureExtractorTimeoutsToBan(
                componentLimitParameters.getNumberOfFeatureExtractorTimeoutsToBan())
            .resourcesDir(resourcesDir)
            .trainingSetFolder(trainingSetFolder)
    );

    // Runs only when explanation is enabled. It compares the final features with the fast and
    // filtered ones and writes the top featureImportanceCount features to a CSV in modelFolder.
    if (enableFeatureImportanceExplanation) {
      addTask("(FT) Store Feature Importance",
          new WriteClassificationFeatureImportanceHeuristicTask.Descriptor()
              .featuresInputPath(finalFeaturesFolder)
              .fastFeaturesFolder(fastFeaturesFolder)
              .filteredFeaturesFile(filteredFeaturesFile)
              .featureImportanceOutputFile(modelFolder + "top-important-heuristic-features-statistics.csv")
              .featureImportanceCount(featureImportanceCount));
    }

    // Writes its statistics to the shared output folder; the last task moves
    // feature-statistics.json and outcome-statistics.json from there into the model folder.
    addTask("(FT) Write Feature and Outcome Statistics",
        new FeatureOutcomeStatisticsTask.Descriptor()
            .featuresFolder(finalFeaturesFolder)
            .outputFolder("${workingFolder}output/")
    );

    // Combines the final features into the model folder, using the norms file that feature
    // selection wrote into the heuristic folder.
    addTask("(FT) Aggregate And Convert",
        new ClassificationAggregateAndConvertFeaturesTask.Descriptor()
            .l2NormFile(bestFeatureNorms)
            .experimentId(expr("bestExperiment"))
            .featuresFolder(finalFeaturesFolder)
            .modelFolder(modelTargetFolder)
            .compressFeatures(compressFeatures)
    );

    // COPY_OPTIONAL is used for the tuned-parameters file, and the train task is told to use those
    // parameters through hpoAlgorithmParamEnabled.
    if (classifierParamGridAvailable) {
      addTask("(FT) Copy best algorithm params",
          StandardTasks.FileUtil.execute(FileOperation.COPY_OPTIONAL,
              ComposerDefaultConfig.work_classifier_hpo_dir + "model.hpo.params" + " -> " + modelTargetFolder + "model.hpo.params"));
    }

    // Trains from modelTargetFolder, so it must follow aggregation and the optional parameter
    // copy. The experiment configuration path is passed as a generic parameter rather than a typed
    // setter.
    addTask("(FT) Train",
        new ClassificationTrainTask.Descriptor()
            .experimentId(expr("bestExperiment"))
            .modelFolder(modelTargetFolder)
            .hpoAlgorithmParamEnabled(classifierParamGridAvailable)
            .parameter("experimentConfigurationPath", experimentConfigurationPath)
    );

    // Must follow training because it reads the trained model from modelTargetFolder, together
    // with the final features and the mapper data in modelFolder.
    if (enableFeatureImportanceExplanation) {
      addTask("(FT) Feature explanation",
          new WriteClassificationFeatureImportanceLiblinearTask.Descriptor()
              .outputPath(featureImportanceExplanationFolder)
              .autoMlFeatureMapperPath(modelFolder)
              .liblinearModelFolderPath(modelTargetFolder)
              .featuresFolderPath(finalFeaturesFolder)
              .featureImportanceCount(featureImportanceCount));
    }

    // Calling equals on the constant means a missing "executionProfile" entry gives false instead
    // of throwing.
    if (ExecutionProfile.DEBUG.equals(params.get("executionProfile"))) {
      addTask("(FT) Save feature name to name hash and index mapping",
          new FeatureMappingTask.Descriptor()
              .modelFolder(modelTargetFolder)
              .featuresFolder(finalFeaturesFolder));
    }

    // MOVE rather than COPY, so after this step the two statistics files exist only in
    // modelTargetFolder and no longer in the shared output folder.
    addTask("(FT) Copy feature and output statistics", FileUtilTask.class)
        .addParam("paramCommands",
            FileUtilTask.commandBuilder()
                .addCommand(FileOperation.MOVE, "${workingFolder}output/feature-statistics.json" + "->" + modelTargetFolder + "feature-statistics.json")
                .addCommand(FileOperation.MOVE, "${workingFolder}output/outcome-statistics.json" + "->" + modelTargetFolder + "outcome-statistics.json")
                .build());

  }

  /**
   * Fields keep Java defaults until set: booleans are false and object references are null. No
   * setter validates its input.
   */
  public static class Builder {

    private Integer minFrequency;
    private AutoMLDocumentParser documentParser;
    private ComponentLimitParameters componentLimitParameters;
    private boolean compressFeatures;
    private boolean classifierParamGridAvailable;
    private boolean balanceWeights;
    private boolean applyL2Norm;
    private Set<LanguageModelFE<Element>> lmExtractors;
    private boolean enableFeatureImportanceExplanation;
    private Integer featureImportanceCount;

    public Builder applyL2Norm(boolean applyL2Norm) {
      this.applyL2Norm = applyL2Norm;
      return this;
    }

    public Builder balanceWeights(boolean balanceWeights) {
      this.balanceWeights = balanceWeights;
      return this;
    }

    public Builder classifierParamGridAvailable(boolean classifierParamGridAvailable) {
      this.classifierParamGridAvailable = classifierParamGridAvailable;
      return this;
    }

    public Builder compressFeatures(boolean compressFeatures) {
      this.compressFeatures = compressFeatures;
      return this;
    }

    public Builder documentParser(AutoMLDocumentParser documentParser) {
      this.documentParser = documentParser;
      return this;
    }

    public Builder lmExtractors(Set<LanguageModelFE<Element>> lmExtractors) {
      this.lmExtractors = lmExtractors;
      return this;
    }

    public Builder minFrequency(Integer minFrequency) {
      this.minFrequency = minFrequency;
      return this;
    }

    public Builder componentLimitParameters(ComponentLimitParameters componentLimitParameters) {
      this.componentLimitParameters = componentLimitParameters;
      return this;
    }

    public Builder enableFeatureImportanceExplanation(boolean enableFeatureImportanceExplanation) {
      this.enableFeatureImportanceExplanation = enableFeatureImportanceExplanation;
      return this;
    }

    public Builder featureImportanceCount(Integer featureImportanceCount) {
      this.featureImportanceCount = featureImportanceCount;
      return this;
    }

    /**
     * Builds without any checks; a missing componentLimitParameters only fails later, when
     * mainFlow dereferences it.
     */
    public ClassificationFullTrainModelSubComposer build() {
      return new ClassificationFullTrainModelSubComposer(this);
    }
  }
}
