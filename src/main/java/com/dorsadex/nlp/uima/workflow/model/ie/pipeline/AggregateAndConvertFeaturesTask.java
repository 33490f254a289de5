/*
 * Builds training data in the model folder from the feature files in the features folder. init
 * must run first: it loads the experiment configuration and derives an ML config when none was
 * given. execute then takes the Vowpal Wabbit flow for a VowpalWabbitMlConfig and the LibLinear
 * flow for anything else. Each flow aggregates the feature files into the output folder, runs a
 * feature converter over that folder, rebalances if the config asks for it, and deletes the
 * intermediate unified.training file. Any exception from these steps is rethrown as SdkException.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.nlp.uima.api.FeatureConverter;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.python.vowpal.VowpalWabbitMlConfig;
import com.dorsadex.nlp.uima.python.vowpal.VowpalWabbitStringOutcomeClassifierBuilder;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.aggregator.FeatureFilesAggregatorBuilder;
import com.dorsadex.vds.nlp.aggregator.UnifiedFeatureFilesAggregator;
import com.dorsadex.vds.nlp.rebalancing.LibLinearTrainingSetRebalancer;
import com.dorsadex.vds.nlp.rebalancing.VowpalWabbitTrainingSetRebalancer;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateAndConvertFeaturesTask extends BaseTask {

   public static final String PARAM_FEATURES_FOLDER = "featuresFolder";
   public static final String PARAM_MODEL_FOLDER = "modelFolder";
   public static final String PARAM_AUTOML_CONFIG = "autoMlConfig";
   /**
    * Despite the constant's name, its value is "l2NormFile".
    */
   public static final String PARAM_LOG_NORM_FILE = "l2NormFile";
   private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

   @Parameter(PARAM_FEATURES_FOLDER)
   protected String inputFolder;
   @Parameter(PARAM_MODEL_FOLDER)
   protected String outputFolder;
   @Parameter(PARAM_AUTOML_CONFIG)
   protected IMlConfig mlConfig;
   @Parameter(PARAM_LOG_NORM_FILE)
   protected String logNormFile;

   /**
    * Set only in init and read only by the LibLinear flow's converter hook.
    */
   private Map<String, Object> configuration;

   @Override
   public void init(Map<String, Object> params) throws Exception {
      super.init(params);
      configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
      logger.info("config parameters: {}", configuration);
      // An ML config passed in as the autoMlConfig parameter takes precedence; only when it is
      // absent is one derived from the experiment configuration.
      if (mlConfig == null) {
         mlConfig = ModelConfigurationUtils.getMlConfig(configuration);
      }

   }

   public void execute() {
      // Checked and runtime exceptions are both caught here, including a failed cast to
      // LibLinearMLConfig, and wrapped so callers see one exception type.
      try {
         if (mlConfig instanceof VowpalWabbitMlConfig) {
            processVowpalFlow();
         } else {
            processLiblinearFlow();
         }
      } catch (Exception e) {
         throw new SdkException(e);
      }
   }

   /**
    * Protected hook for subclasses: the base passes a null input folder, the preferred class order
    * from the configuration, and logNormFile as the last argument.
    */
   protected FeatureConverter getLibLinearFeatureConverter(Map<String, Object> configuration) {
      String preferredOrder = ModelConfigurationUtils.getPreferredClassOrder(configuration);
      return mlConfig.getFeatureConverter(outputFolder, null, preferredOrder, null, logNormFile);
   }

   protected void liblinearRebalanceTrainingSet() throws IOException {
      // When rebalancing is not needed, this does nothing; otherwise the resample settings are
      // serialized to JSON for a rebalancer that works in the model folder.
      if (mlConfig.isRebalancingNeeded()) {
         String rebalanceConfigJson =
                 JsonSerializationUtil.writeObjectToString(((LibLinearMLConfig) mlConfig).getResampleConfiguration());

         LibLinearTrainingSetRebalancer.builder()
                 .withModelDir(outputFolder)
                 .withRebalanceConfig(rebalanceConfigJson)
                 .build()
                 .process();
      }
   }

   protected void vowpalRebalanceTrainingSet() throws IOException {
      // Same steps as the LibLinear variant, but it casts to VowpalWabbitMlConfig and uses the
      // Vowpal Wabbit rebalancer.
      if (mlConfig.isRebalancingNeeded()) {
         String rebalanceConfigJson =
                 JsonSerializationUtil.writeObjectToString(((VowpalWabbitMlConfig) mlConfig).getResampleConfiguration());

         VowpalWabbitTrainingSetRebalancer.builder()
                 .withModelDir(outputFolder)
                 .withRebalanceConfig(rebalanceConfigJson)
                 .build()
                 .process();
      }
   }

   /**
    * The aggregator is given the Vowpal Wabbit string outcome builder. The converter gets both
    * folders, no class order and the norm file, and it runs only after aggregation has filled the
    * output folder.
    */
   private void processVowpalFlow() throws IOException {
      FeatureFilesAggregatorBuilder.builder(UnifiedFeatureFilesAggregator.class)
              .withInputFolder(new File(inputFolder))
              .withOutputFolder(new File(outputFolder))
              .with(s -> s.setBuilderClassName(VowpalWabbitStringOutcomeClassifierBuilder.class.getName()))
              .build()
              .process();

      FeatureConverter converter = mlConfig.getFeatureConverter(outputFolder, inputFolder, null, null, logNormFile);
      converter.process();

      vowpalRebalanceTrainingSet();

      cleanUp();
   }

   private void processLiblinearFlow() throws IOException {
      // The builder class name comes from the LibLinear config, so a config of any other
      // non-Vowpal type fails the cast here.
      FeatureFilesAggregatorBuilder.builder(UnifiedFeatureFilesAggregator.class)
              .withInputFolder(new File(inputFolder))
              .withOutputFolder(new File(outputFolder))
              .with(s -> s.setBuilderClassName(((LibLinearMLConfig) mlConfig).getOutcomeClassifierBuilderClassName()))
              .build()
              .process();

      FeatureConverter converter = getLibLinearFeatureConverter(configuration);
      converter.process();

      liblinearRebalanceTrainingSet();

      // If an earlier step throws, this is skipped, so unified.training remains in the output
      // folder.
      cleanUp();
   }

   private void cleanUp() {
      // deleteQuietly does not throw, even when the file is already gone.
      FileUtils.deleteQuietly(new File(outputFolder, "unified.training"));
  }


   /**
    * The no-argument constructor casts the base class to Class<T>, and the protected constructor
    * lets subclass descriptors pass their own task class.
    */
   public static class Descriptor<T extends AggregateAndConvertFeaturesTask> extends TaskDescriptor<T> {

      public Descriptor() {
         super((Class<T>) AggregateAndConvertFeaturesTask.class);
      }

      protected Descriptor(Class<T> clazz){
         super(clazz);
      }

      /**
       * This override narrows the return type, so the setters below can chain without casts.
       */
      public Descriptor parameter(String name, String value) {
         return (Descriptor) super.parameter(name, value);
      }

      public Descriptor featuresFolder(String featuresFolder) {
         return parameter(PARAM_FEATURES_FOLDER, featuresFolder);
      }

      public Descriptor modelFolder(String modelFolder) {
         return parameter(PARAM_MODEL_FOLDER, modelFolder);
      }

      public Descriptor compressFeatures(boolean value) {
         return parameter("compressFeatures", String.valueOf(value));
      }

      public Descriptor experimentId(String value) {
         return parameter("experimentId", value);
      }

      public Descriptor autoMlConfig(IMlConfig value) {
         // The value is not a String, so this call resolves to an inherited parameter overload
         // rather than the one above, and the cast restores the Descriptor type.
         return (Descriptor) parameter(PARAM_AUTOML_CONFIG, value);
      }

      public Descriptor logNormFile(String logNormFile) {
         return parameter(PARAM_LOG_NORM_FILE, logNormFile);
      }

   }

}
