/*
 * Specializes the aggregate-and-convert feature task for classification by supplying Liblinear and
 * Vowpal feature converters from mlConfig, both built with the l2NormFile parameter. The nested
 * Descriptor builds task configurations and can set that parameter.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.nlp.uima.api.FeatureConverter;
import com.dorsadex.nlp.uima.workflow.model.pipeline.BaseAggregateAndConvertFeaturesTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.task.Parameter;

import java.util.Map;

public class ClassificationAggregateAndConvertFeaturesTask
        extends BaseAggregateAndConvertFeaturesTask
{
    public static final String PARAM_L2_NORM_FILE = "l2NormFile";

    /**
     * Filled from the task parameter keyed by PARAM_L2_NORM_FILE.
     */
    @Parameter(PARAM_L2_NORM_FILE)
    protected String l2NormFile;

    @Override
    protected FeatureConverter getLiblinearFeatureConverter(Map<String, Object> configuration)
    {
        // The Liblinear converter receives the preferred class order from the configuration and no
        // input folder.
        String preferredOrder = ModelConfigurationUtils.getPreferredClassOrder(configuration);
        return mlConfig.getFeatureConverter(outputFolder, null, preferredOrder, l2NormFile, null);
    }

    @Override
    protected FeatureConverter getVowpalFeatureConverter(Map<String, Object> configuration)
    {
        // Unlike Liblinear, the Vowpal converter gets the input folder and no class order.
        return mlConfig.getFeatureConverter(outputFolder, inputFolder, null, l2NormFile, null);
    }

    public static class Descriptor<T extends ClassificationAggregateAndConvertFeaturesTask>
            extends BaseAggregateAndConvertFeaturesTask.Descriptor<T>
    {
        public Descriptor(Class<T> clazz)
        {
            super(clazz);
        }

        public Descriptor()
        {
            // Binds T to this task class itself.
            super((Class<T>) ClassificationAggregateAndConvertFeaturesTask.class);
        }

        /**
         * Returns the base Descriptor type, so calls chained after it see only base methods.
         */
        public BaseAggregateAndConvertFeaturesTask.Descriptor<T> l2NormFile(String l2NormFile)
        {
            return parameter(PARAM_L2_NORM_FILE, l2NormFile);
        }
    }
}
