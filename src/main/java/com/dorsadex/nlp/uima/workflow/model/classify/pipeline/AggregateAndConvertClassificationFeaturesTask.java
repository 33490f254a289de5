/*
 * Specializes the feature aggregation and conversion task for classification by changing only how
 * the LibLinear feature converter is built. The norm file goes in the fourth converter argument
 * instead of the fifth. The nested Descriptor sets the task's parameters through chained calls.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.nlp.uima.api.FeatureConverter;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.AggregateAndConvertFeaturesTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;

import java.util.Map;

public class AggregateAndConvertClassificationFeaturesTask extends AggregateAndConvertFeaturesTask {
   /**
    * This string is the same as the base class's PARAM_LOG_NORM_FILE, so both constants name one
    * parameter.
    */
   public static final String PARAM_L2_NORM_FILE = "l2NormFile";

   @Parameter(PARAM_L2_NORM_FILE)
   protected String l2NormFile;

   /**
    * The base LibLinear flow calls this with its experiment configuration; the Vowpal Wabbit flow
    * builds its converter directly and never reaches this override.
    */
   @Override
   protected FeatureConverter getLibLinearFeatureConverter(Map<String, Object> configuration) {
      String preferredOrder = ModelConfigurationUtils.getPreferredClassOrder(configuration);
      // Unlike the base version, the l2 norm file goes in the fourth argument and the fifth is
      // null.
      return mlConfig.getFeatureConverter(outputFolder, null, preferredOrder, l2NormFile, null);
   }

   /**
    * This extends TaskDescriptor directly rather than the base Descriptor, so it has no
    * autoMlConfig or logNormFile setter.
    */
   public static class Descriptor extends TaskDescriptor<AggregateAndConvertClassificationFeaturesTask> {

      public Descriptor() {
         super(AggregateAndConvertClassificationFeaturesTask.class);
      }

      public Descriptor featuresFolder(String featuresFolder) {
         return (Descriptor) parameter(PARAM_FEATURES_FOLDER, featuresFolder);
      }

      public Descriptor modelFolder(String modelFolder) {
         return (Descriptor) parameter(PARAM_MODEL_FOLDER, modelFolder);
      }

      public Descriptor compressFeatures(boolean value) {
         // The flag is passed as the text "true" or "false".
         return (Descriptor) parameter("compressFeatures", String.valueOf(value));
      }

      public Descriptor experimentId(String value) {
         return (Descriptor) parameter("experimentId", value);
      }

      public Descriptor l2Norm(String l2NormFile) {
         return (Descriptor) parameter(PARAM_L2_NORM_FILE, l2NormFile);
      }

   }
}
