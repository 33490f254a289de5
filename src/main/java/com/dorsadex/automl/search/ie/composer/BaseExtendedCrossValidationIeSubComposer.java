/*
 * Builds, for one sub-model, a workflow that evaluates the best experiment fold by fold. The init
 * method derives the fold-scoped paths from the working folder, the best experiment and the fold
 * number. The mainFlow method queues one task that enables all parameters, then a loop over folds.
 * Each pass saves and configures the experiment, runs the three subclass hooks and does
 * auto-tagging, split remapping, training, evaluation and result aggregation. Subclasses are
 * created through the generic Builder, and the constructor copies its settings into the protected
 * fields.
 */
package com.dorsadex.automl.search.ie.composer;

import com.dorsadex.automl.search.tokenizer.SelectBestTokenizerTask;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.model.classify.task.CalculateFieldResultsTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.ClassifyBuilderTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.WriteAutoTaggingResultsTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.util.DefineLocalVariables;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.workflow.task.hpo.EnableAllParametersTask;

import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Base Class for prepare Extended-CrossValidation processes. This class prepared with
 * Builder-Template Pattern, it has inner logic where need inner classes.
 * If you want extend this class you must use Builder Pattern.
 */
public abstract class BaseExtendedCrossValidationIeSubComposer extends BaseSubFlowComposer {

   //Constants
   protected static final String SPLIT_FE_EXTENDED_FOLDER = "split-fe-extended/";
   protected static final String OUTCOMES_FOLDER = "outcomes/";

   protected static final double SEARCH_MODEL_COST = 1.0;

   //Fields
   protected String subModel;
   protected String subModelFieldJson;
   protected String sequenceTagsProcessor;

   /**
    * Not read by the base flow itself; subclasses pass it to their feature tasks. It is true
    * unless the builder sets otherwise.
    */
   protected boolean compressFeatures;
   /**
    * These Integer settings stay null when the builder never sets them. The base flow passes only
    * the annotator pair, to the auto-tagging task; the feature-extractor pair and minFrequency are
    * read by subclasses.
    */
   protected Integer annotatorTimeLimit;
   protected Integer numberOfAnnotatorTimeoutsToBan;
   protected Integer featureExtractorTimeLimit;
   protected Integer numberOfFeatureExtractorTimeoutsToBan;
   protected Integer minFrequency;
   protected AutoMLDocumentParser autoMLDocumentParser;
   protected List<ElementFilter<Element, Element>> elementFilters;

   //Path
   protected String workEvalDir;
   protected String workEvalFoldsDir;
   protected String workFoldDir;
   protected String workEvalFoldDir;
   protected String workEvalFoldConfigDir;
   protected String workEvalFoldConfigFile;
   protected String workEvalFeatureSplitFilteredTrainSet;
   protected String workEvalFeatureSplitFilteredTrainSetFileName;

   /**
    * Zero when the builder never sets it; the SE20 variant passes it as the heuristic task's
    * component count limit.
    */
   protected int searchEngineFeLimit;

   /**
    * Copies all twelve builder settings; the elementFilters list is shared by reference, not
    * copied. The path fields are left null here and are only set by init.
    */
   public BaseExtendedCrossValidationIeSubComposer(Builder<?> builder) {
      subModel = builder.subModel;
      subModelFieldJson = builder.subModelFieldJson;
      sequenceTagsProcessor = builder.sequenceTagsProcessor;

      compressFeatures = builder.compressFeatures;
      annotatorTimeLimit = builder.annotatorTimeLimit;
      numberOfAnnotatorTimeoutsToBan = builder.numberOfAnnotatorTimeoutsToBan;
      featureExtractorTimeLimit = builder.featureExtractorTimeLimit;
      numberOfFeatureExtractorTimeoutsToBan = builder.numberOfFeatureExtractorTimeoutsToBan;
      minFrequency = builder.minFrequency;
      autoMLDocumentParser = builder.autoMLDocumentParser;
      elementFilters = builder.elementFilters;
      searchEngineFeLimit = builder.searchEngineFeLimit;
   }

   @Override
   public void init(Map<String, Object> parameters) {
      super.init(parameters);
      // Paths mix fixed folders with expr placeholders, so one string serves every fold. For
      // sub-model "person" this is ${workingFolder}work/eval/person/ + expr("bestExperiment") +
      // "/", and the fold folder becomes that + "folds/fold" + expr("foldNum") + "/".
      workEvalDir = "${workingFolder}work/eval/" + subModel + "/" + expr("bestExperiment") + "/";
      workEvalFoldsDir = workEvalDir + "folds/";
      // Kept relative because it is appended under two roots: the eval folds folder here and the
      // full-eval split folder below.
      workFoldDir = "fold" + expr("foldNum") + "/";
      workEvalFoldDir = workEvalFoldsDir + workFoldDir;

      workEvalFoldConfigDir = workEvalFoldDir + "config/";
      workEvalFoldConfigFile = workEvalFoldConfigDir + "parameters.json";

      // A different root from workEvalDir. The remap step reads from this folder, and the SE20
      // fast extraction reads the trainSet.txt file inside it.
      workEvalFeatureSplitFilteredTrainSet = "${workingFolder}work/split/full-eval/" + subModel
            + "/" + workFoldDir;
      workEvalFeatureSplitFilteredTrainSetFileName = workEvalFeatureSplitFilteredTrainSet
            + "trainSet.txt";
   }

   @Override
   protected void mainFlow() {
      // Only delegates; the flow reads the path fields, so init must have run before this.
      extendedCrossValidationFlow();
   }

   /**
    * Extended-Cross-Validation Flow. Every process can add by selected task in this flow.
    * For example, the HPO flow and usual feature extraction flow can add in this flow when it is needed
    */
   private void extendedCrossValidationFlow() {
      // The same string the SE20 featureExtract writes its features to, so the remap step finds
      // the .fe files there; change both together.
      String workEvalFoldFeaturesDir = workEvalFoldDir + "/features/";
      String workEvalFoldModelDir = workEvalFoldDir + "model/";
      String workEvalOutcomesDir = workEvalFoldDir + OUTCOMES_FOLDER;
      String workEvalResFoldDir = "${workingFolder}work/eval/evaluation-results/" + subModel + "/"
            + workFoldDir;
      // The fold's test split, used as the input of the auto-tagging step.
      String workEvalFeatureSplitTestSet = "${workingFolder}work/split/full-eval/" + subModel
            + "/" + workFoldDir + "testSet.txt";

      //Check the Test-Set exist or not
      boolean testSetExists = ModelConfigurationUtils.testSetExists(params);

      // Without a separate test set, evaluation reads its documents from the training-set input
      // instead.
      String testFilesDir = testSetExists ? "${workingFolder}input/test-set/" : "${workingFolder}input/training-set/";

      //Lambda task for prepare Split Filter-Train Set per Fold
      UnaryOperator<String> splitFoldData = folder -> workEvalDir + folder + workFoldDir;

      //Enable all params from configuration
      addTask(createTaskName.apply("(CV) Enable all params from configuration"), EnableAllParametersTask.class)
            .addParam("outputDir", "${workingFolder}work/pre-eval/" + subModel + "/").addParam("modelId", subModel)
            .addParam("useFirstTokenizer", false);

      //START THE TASK-LOOP
      addLoop("Full Eval Per Fold", "folds", "foldNum").setContextName("fold = " + expr("foldNum"))
            .build(() -> {

               // The params file saved here is the one the local variable below exposes as
               // experimentConfigurationPath; the SE20 heuristic step also reads it as its config
               // file.
               addTask(createTaskName.apply("(CV) Save best experiment params"),
                     StandardTasks.Experiment.saveParams(workEvalFoldConfigFile));

               // Picks a tokenizer from the pre-eval statistics and writes the resulting
               // configuration into this fold's config folder, next to the params file.
               addTask(createTaskName.apply("(CV) Select Best Tokenizer"),
                     new SelectBestTokenizerTask.Descriptor()
                           .componentRegister(ComposerDefaultConfig.work_eval_component_register_dir)
                           .tokenizerStatisticsFolder(
                                 ComposerDefaultConfig.work_preEval_experiment_tokenizer_statistics_dir)
                           .aggregatedStatistics(ComposerDefaultConfig.work_preEval_experiment_tokenizer_dir
                                 + "aggregated-tokenizer-statistics.csv")
                           .configurationInput(ComposerDefaultConfig.work_preEval_experiment_config_dir)
                           .configurationOutput(workEvalFoldConfigDir));

               addTask(createTaskName.apply("(CV) Define Param Experiment Configuration"),
                     DefineLocalVariables.class)
                     .addParam("variables", "experimentConfigurationPath")
                     .addParam("value", workEvalFoldConfigFile);

               // The subclass hooks run in this order, and both must finish before the remap step,
               // which expects the fold's .fe files to exist.
               this.applyHeuristic();

               this.featureExtract();

               // Its output folder is the auto-tagging chunks folder that Evaluate reads later, so
               // this step has to stay before Evaluate.
               addTask(createTaskName.apply("Store auto-tagging results"),
                     new WriteAutoTaggingResultsTask.Descriptor()
                           .field(subModelFieldJson)
                           .resourcesDir("${workingFolder}output/resources/")
                           .annotatorTimeLimit(annotatorTimeLimit)
                           .numberOfAnnotatorTimeoutsToBan(numberOfAnnotatorTimeoutsToBan)
                           .parser(autoMLDocumentParser)
                           .trainingSetFolder(workEvalFeatureSplitTestSet)
                           .autoTaggingOutputFolder(
                                 ComposerDefaultConfig.work_eval_extended_cross_validation_auto_tagging));

               // Maps the filtered train split to feature files with the ".fe" suffix. The lists
               // are written to splitFoldData("split-fe-extended/"), i.e. workEvalDir +
               // "split-fe-extended/" + "fold…/", which both aggregation and evaluation read from.
               addTask(createTaskName.apply("(CV) Remap Split"),
                     StandardTasks.Split
                           .remapInputFilesToFeatureFiles(
                                 workEvalFeatureSplitFilteredTrainSet,
                                 splitFoldData.apply(SPLIT_FE_EXTENDED_FOLDER),
                                 workEvalFoldFeaturesDir, ".fe"));

               // Must follow the remap, since the SE20 variant reads the remapped trainSet.txt and
               // fills the fold's model folder that Train uses next.
               this.aggregateAndConvert();

               addTask(createTaskName.apply("(CV) Train"),
                     StandardTasks.Model
                           .train(expr("bestExperiment"), workEvalFoldModelDir, false));

               // Scores the trained fold model on the remapped testSet.txt and writes detailed
               // results to workEvalResFoldDir, which the next step aggregates.
               addTask(createTaskName.apply("(CV) Evaluate"),
                     new ClassifyBuilderTask.Descriptor()
                           .submodelsResultsDir("${workingFolder}input/submodels/")
                           .featuresFolder(
                                 splitFoldData.apply(SPLIT_FE_EXTENDED_FOLDER) + "testSet.txt")
                           .modelFolder(workEvalFoldModelDir)
                           .metaDataFolder(ComposerDefaultConfig.work_eval_meta_data_sub_model)
                           .detailedResults(workEvalResFoldDir)
                           .fieldName(subModel)
                           .outcomesFolder(workEvalOutcomesDir)
                           .foldName(ComposerDefaultConfig.foldName)
                           .fields((String) params.get("fields"))
                           .sequenceOfOutcomeProcessor(sequenceTagsProcessor)
                           .parser(autoMLDocumentParser)
                           .trainingSet(testFilesDir)
                           .experimentId(expr("bestExperiment"))
                           .autoTaggingChunksFolder(
                                 ComposerDefaultConfig.work_eval_extended_cross_validation_auto_tagging));

               // Turns the fold's detailed results into evaluation-results/evaluation-results.txt
               // under the fold folder.
               addTask(createTaskName.apply("(CV) Aggregate Results"),
                     new CalculateFieldResultsTask.Descriptor()
                           .inputFolder(workEvalResFoldDir)
                           .outputFolder(workEvalFoldDir + "evaluation-results/")
                           .outputFileName("evaluation-results.txt"));
            });

      //Move the first fold's model to the output when a test set exists
      if (testSetExists) {
         // Runs once after the loop and moves only the fold1 model folder. Without a test set no
         // model is moved here.
         addTask(createTaskName.apply("Move cv model to output new"),
               StandardTasks.FileUtil.execute(FileOperation.MOVE,
                     workEvalFoldsDir + "fold1/model/ -> "
                           + ComposerDefaultConfig.output_perModel_modelJar_dir));
      }
   }

   /**
    * Apply heuristic on the extended-cross-validation process
    */
   protected abstract void applyHeuristic();

   /**
    * Extract feature on the extended-cross-validation process
    */
   protected abstract void featureExtract();

   /**
    * Aggregate and convert feature on the extended-cross-validation process
    */
   protected abstract void aggregateAndConvert();

   /**
    * Lambda for create task name with sub model name and fold number
    */
   protected UnaryOperator<String> createTaskName = baseName -> baseName
         + " SubModel : " + subModel
         + ", fold = " + expr("foldNum");

   /**
    * Self-typed builder: each setter casts this to B, which only holds when the concrete subclass
    * declares itself as B, as Se20Builder does.
    */
   public abstract static class Builder<B extends Builder<B>> {

      //Fields
      private Integer minFrequency;

      private Integer annotatorTimeLimit;
      private Integer numberOfAnnotatorTimeoutsToBan;
      private Integer featureExtractorTimeLimit;
      private Integer numberOfFeatureExtractorTimeoutsToBan;

      private boolean compressFeatures = true;

      private List<ElementFilter<Element, Element>> elementFilters;
      private AutoMLDocumentParser autoMLDocumentParser;

      private String subModel;
      private String subModelFieldJson;
      private String sequenceTagsProcessor;

      /**
       * Zero unless searchEngineFeLimit is called.
       */
      private int searchEngineFeLimit;

      /**
       * Only these two values are required; unset Integer options remain null and compressFeatures
       * remains true.
       */
      public Builder(String subModel, String subModelFieldJson) {
         this.subModel = subModel;
         this.subModelFieldJson = subModelFieldJson;
      }

      public B compressFeatures(boolean compressFeatures) {
         this.compressFeatures = compressFeatures;
         return (B) this;
      }

      public B annotatorTimeLimit(Integer annotatorTimeLimit) {
         this.annotatorTimeLimit = annotatorTimeLimit;
         return (B) this;
      }

      public B numberOfAnnotatorTimeoutsToBan(Integer numberOfAnnotatorTimeoutsToBan) {
         this.numberOfAnnotatorTimeoutsToBan = numberOfAnnotatorTimeoutsToBan;
         return (B) this;
      }

      public B featureExtractorTimeLimit(Integer featureExtractorTimeLimit) {
         this.featureExtractorTimeLimit = featureExtractorTimeLimit;
         return (B) this;
      }

      public B numberOfFeatureExtractorTimeoutsToBan(Integer numberOfFeatureExtractorTimeoutsToBan) {
         this.numberOfFeatureExtractorTimeoutsToBan = numberOfFeatureExtractorTimeoutsToBan;
         return (B) this;
      }

      public B minFrequency(Integer minFrequency) {
         this.minFrequency = minFrequency;
         return (B) this;
      }

      public B autoMLDocumentParser(AutoMLDocumentParser autoMLDocumentParser) {
         this.autoMLDocumentParser = autoMLDocumentParser;
         return (B) this;
      }

      public B elementFilters(List<ElementFilter<Element, Element>> elementFilters) {
         this.elementFilters = elementFilters;
         return (B) this;
      }

      public B sequenceTagsProcessor(String sequenceTagsProcessor) {
         this.sequenceTagsProcessor = sequenceTagsProcessor;
         return (B) this;
      }

      public B searchEngineFeLimit(int searchEngineFeLimit) {
         this.searchEngineFeLimit = searchEngineFeLimit;
         return (B) this;
      }

      /**
       * Subclasses return their own composer, whose constructor passes this builder to the base
       * constructor.
       */
      public abstract BaseExtendedCrossValidationIeSubComposer build();
   }
}
