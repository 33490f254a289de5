/*
 * Builds a training set for either a Vowpal Wabbit or a liblinear classifier from a folder of
 * feature files. init resolves the experiment configuration from the task parameters and derives
 * an ML config from it when none was supplied. execute picks a flow by the config's runtime type.
 * Both flows run the same steps in the same order: aggregate the input files into the model
 * folder, run the converter the subclass supplies, rebalance if the config asks for it, then
 * delete unified.training from the model folder. Any exception from a flow is rethrown wrapped in
 * SdkException.
 */
package com.dorsadex.nlp.uima.workflow.model.pipeline;

import com.dorsadex.nlp.uima.api.FeatureConverter;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.nlp.uima.python.vowpal.VowpalWabbitMlConfig;
import com.dorsadex.nlp.uima.python.vowpal.VowpalWabbitStringOutcomeClassifierBuilder;
import com.dorsadex.spa.core.workflow.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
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

/**
 * Aggregates feature files and converts them into a training set for the configured classifier.
 */
public abstract class BaseAggregateAndConvertFeaturesTask extends BaseTask {
    public static final String PARAM_FEATURES_FOLDER = "featuresFolder";
    public static final String PARAM_MODEL_FOLDER = "modelFolder";
    public static final String PARAM_AUTOML_CONFIG = "autoMlConfig";
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Parameter(PARAM_FEATURES_FOLDER)
    protected String inputFolder;

    @Parameter(PARAM_MODEL_FOLDER)
    protected String outputFolder;

    @Parameter(PARAM_AUTOML_CONFIG)
    protected IMlConfig mlConfig;

    /**
     * Assigned only in init and passed to the converter factories by both flows, so init must run
     * before execute.
     */
    private Map<String, Object> configuration;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
        logger.info("config parameters: {}", configuration);

        // A config already present after super.init is kept, and only a null one is derived from
        // the experiment configuration.
        if (mlConfig == null) {
            mlConfig = ModelConfigurationUtils.getMlConfig(configuration);
        }
    }

    public void execute() {
        try {
            // Every config that is not a VowpalWabbitMlConfig takes the liblinear flow, which
            // casts it to LibLinearMLConfig.
            if (mlConfig instanceof VowpalWabbitMlConfig){
                processVowpalFlow();
            }else{
                processLiblinearFlow();
            }
        } catch (Exception e) {
            // Checked exceptions such as IOException from the flows leave execute as the unchecked
            // SdkException.
            throw new SdkException(e);
        }
    }

    protected abstract FeatureConverter getLiblinearFeatureConverter(Map<String, Object> configuration);
    protected abstract FeatureConverter getVowpalFeatureConverter(Map<String, Object> configuration);

    /**
     * Runs only when the config requests rebalancing, and it reads and rewrites the model folder,
     * so it must follow the converter. When getAsLong yields empty for randomSeed, a null seed is
     * passed. The resample configuration goes to the builder as JSON.
     */
    protected void liblinearRebalanceTrainingSet() throws IOException {
        if (mlConfig.isRebalancingNeeded()) {
            Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
            String rebalanceConfigJson = JsonSerializationUtil.writeObjectToString(((LibLinearMLConfig) mlConfig).getResampleConfiguration());
            LibLinearTrainingSetRebalancer rebalancer = LibLinearTrainingSetRebalancer.builder()
                    .withModelDir(outputFolder)
                    .withRebalanceConfig(rebalanceConfigJson)
                    .withSeed(seed)
                    .build();
            rebalancer.process();
        }
    }

    /**
     * Vowpal counterpart of liblinearRebalanceTrainingSet, called from the Vowpal flow, where
     * mlConfig has already been checked to be a VowpalWabbitMlConfig.
     */
    protected void vowpalRebalanceTrainingSet() throws IOException {
        if (mlConfig.isRebalancingNeeded()) {
            Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
            String rebalanceConfigJson = JsonSerializationUtil.writeObjectToString(((VowpalWabbitMlConfig) mlConfig).getResampleConfiguration());
            VowpalWabbitTrainingSetRebalancer rebalancer = VowpalWabbitTrainingSetRebalancer.builder()
                    .withModelDir(outputFolder)
                    .withRebalanceConfig(rebalanceConfigJson)
                    .withSeed(seed)
                    .build();
            rebalancer.process();
        }
    }

    private void processLiblinearFlow() throws IOException {
        // The liblinear flow takes the outcome builder class from the config, while the Vowpal
        // flow always uses VowpalWabbitStringOutcomeClassifierBuilder.
        aggregateFeatureFiles(((LibLinearMLConfig) mlConfig).getOutcomeClassifierBuilderClassName());
        FeatureConverter converter = getLiblinearFeatureConverter(configuration);
        converter.process(params);
        liblinearRebalanceTrainingSet();
        // Reached only when every earlier step succeeded, so after a failure unified.training
        // stays in the model folder.
        cleanUp();
    }

    private void processVowpalFlow() throws IOException {
        aggregateFeatureFiles(VowpalWabbitStringOutcomeClassifierBuilder.class.getName());
        FeatureConverter converter = getVowpalFeatureConverter(configuration);
        converter.process(params);
        vowpalRebalanceTrainingSet();
        cleanUp();
    }

    private void aggregateFeatureFiles(String builderClassName) {
        // This is the same randomSeed lookup the rebalancers use, so aggregation and rebalancing
        // receive the same seed.
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
        UnifiedFeatureFilesAggregator featureFilesAggregator = FeatureFilesAggregatorBuilder.builder(UnifiedFeatureFilesAggregator.class)
                .withInputFolder(new File(inputFolder))
                .withOutputFolder(new File(outputFolder))
                .with(s -> s.setBuilderClassName(builderClassName))
                .with(s -> s.setSeed(seed))
                .build();
        featureFilesAggregator.process();
    }

    private void cleanUp() {
        // deleteQuietly does not throw, so a missing file or a failed delete does not fail the
        // task.
        FileUtils.deleteQuietly(new File(outputFolder, "unified.training"));
    }

    public static abstract class Descriptor<T extends BaseAggregateAndConvertFeaturesTask> extends TaskDescriptor<T> {

        public Descriptor() {
            // Unchecked cast, because the no-argument form has no concrete subclass to pass.
            super((Class<T>) BaseAggregateAndConvertFeaturesTask.class);
        }

        protected Descriptor(Class<T> clazz) {
            super(clazz);
        }

        public Descriptor<T> parameter(String name, String value) {
            return (Descriptor<T>) super.parameter(name, value);
        }

        public Descriptor<T> featuresFolder(String featuresFolder) {
            return parameter(PARAM_FEATURES_FOLDER, featuresFolder);
        }

        public Descriptor<T> modelFolder(String modelFolder) {
            return parameter(PARAM_MODEL_FOLDER, modelFolder);
        }

        public Descriptor<T> compressFeatures(boolean value) {
            return parameter("compressFeatures", String.valueOf(value));
        }

        public Descriptor<T> experimentId(String value) {
            return parameter("experimentId", value);
        }

        public Descriptor<T> autoMlConfig(IMlConfig value) {
            // An IMlConfig cannot match the parameter(String, String) declared above, so this call
            // resolves to an inherited overload, and its result is cast back to Descriptor<T>.
            return (Descriptor<T>) parameter(PARAM_AUTOML_CONFIG, value);
        }
    }

}
