/*
 * Supplies the information-extraction feature converters to the shared aggregate-and-convert step,
 * giving both converter kinds the log-normalisation file from logNormFile.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.nlp.uima.api.FeatureConverter;
import com.dorsadex.nlp.uima.workflow.model.pipeline.BaseAggregateAndConvertFeaturesTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.task.Parameter;

import java.util.Map;

public class IeAggregateAndConvertFeaturesTask extends BaseAggregateAndConvertFeaturesTask {

    public static final String PARAM_LOG_NORM_FILE = "logNormFile";

    @Parameter(PARAM_LOG_NORM_FILE)
    protected String logNormFile;

    @Override
    protected FeatureConverter getLiblinearFeatureConverter(Map<String, Object> configuration) {
        // The Liblinear converter gets the output folder and the preferred class order from the
        // configuration, with no input folder.
        String preferredOrder = ModelConfigurationUtils.getPreferredClassOrder(configuration);
        return mlConfig.getFeatureConverter(outputFolder, null, preferredOrder, null, logNormFile);
    }

    @Override
    protected FeatureConverter getVowpalFeatureConverter(Map<String, Object> configuration) {
        // The Vowpal converter gets both folders and no class order.
        return mlConfig.getFeatureConverter(outputFolder, inputFolder, null, null, logNormFile);
    }


    public static class Descriptor<T extends IeAggregateAndConvertFeaturesTask> extends BaseAggregateAndConvertFeaturesTask.Descriptor<T> {

        public Descriptor(Class<T> clazz) {
            super(clazz);
        }

        public Descriptor() {
            super((Class<T>) IeAggregateAndConvertFeaturesTask.class);
        }

        /**
         * Returns the base descriptor type, so setters chained after this one resolve against the
         * base class.
         */
        public BaseAggregateAndConvertFeaturesTask.Descriptor<T> logNormFile(String logNormFile) {
            return parameter(PARAM_LOG_NORM_FILE, logNormFile);
        }
    }
}
