/*
 * Supplies the parent aggregate-and-convert task with the LibLinear feature converter it should
 * use. The converter is built from the ML config and the preferred class order in the task
 * configuration, the inherited output folder, and the injected L2-norm file path. The nested
 * Descriptor fills in the same parameter keys fluently when a workflow adds this task.
 */
package com.dorsadex.nlp.uima.workflow.builder.common;

import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;
import com.dorsadex.vds.nlp.liblinear.ConvertJSON2LibLinearProcessor;

import java.util.Map;

/**
 * Task for running classification feature aggregator and converter.
 */
public class AggregateAndConvertClassificationFeaturesTask extends AggregateAndConvertFeaturesTask {

    public static final String PARAM_L2_NORM_FILE = "l2NormFile";

    @Parameter(PARAM_L2_NORM_FILE)
    protected String l2NormFile;

    @Override
    protected ConvertJSON2LibLinearProcessor getLibLinearProcessor(Map<String, Object> configuration){
        // The cast throws ClassCastException when the configuration holds any ML config type other
        // than LibLinearMLConfig.
        final LibLinearMLConfig mlConfig = (LibLinearMLConfig) ModelConfigurationUtils.getMlConfig(configuration);
        final String preferredOrder = ModelConfigurationUtils.getPreferredClassOrder(configuration);
        // outputFolder is inherited from the parent task, and the second argument is passed as
        // null on purpose. The L2-norm file comes from the task parameter, so it may be null when
        // no descriptor sets it.
        return mlConfig.getFeatureConverter(outputFolder, null, preferredOrder, l2NormFile);
    }

    /**
     * Task Descriptor
     *
     */
    public static class Descriptor extends TaskDescriptor<AggregateAndConvertClassificationFeaturesTask> {
        public Descriptor() {
            super(AggregateAndConvertClassificationFeaturesTask.class);
        }

        public Descriptor featuresFolder(String featuresFolder) {
            return (Descriptor) parameter("featuresFolder", featuresFolder);
        }

        public Descriptor modelFolder(String modelFolder) {
            return (Descriptor) parameter("modelFolder", modelFolder);
        }

        public Descriptor compressFeatures(boolean compress) {
            // The boolean is sent as the text "true" or "false", because parameter values here are
            // strings.
            return (Descriptor) parameter("compressFeatures", String.valueOf(compress));
        }

        public Descriptor experimentId(String experimentId) {
            return (Descriptor) parameter("experimentId", experimentId);
        }

        public Descriptor l2Norm(String l2Norm) {
            return (Descriptor) parameter(PARAM_L2_NORM_FILE, l2Norm);
        }
    }
}
