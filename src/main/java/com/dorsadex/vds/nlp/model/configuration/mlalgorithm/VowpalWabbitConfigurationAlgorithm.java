/*
 * Builds the configuration for a Vowpal Wabbit classifier. It adds a multi-class flag from the
 * pipeline configuration to the shared config step. Its training arguments come from instantiating
 * the classifier's serializer and flattening the saved map into name and value pairs. The list
 * ends with the one-against-all argument and a class-count placeholder, and the finished list is
 * logged at info level.
 */
package com.dorsadex.vds.nlp.model.configuration.mlalgorithm;

import com.dorsadex.nlp.uima.api.wrapper.BaseMlConfig;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.python.vowpal.VowpalWabbitMlConfig;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;
import com.dorsadex.vds.sdk.api.ml.serialize.SerializableModel;
import com.dorsadex.vds.sdk.ml.vw.VowpalWabbitClassifier;
import com.dorsadex.vds.sdk.ml.vw.VowpalWabbitClassifierSerializer;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Sets up {@link MlAlgorithmParams} for {@link VowpalWabbitClassifier}</p>
 */
public class VowpalWabbitConfigurationAlgorithm extends MlConfigurationAlgorithm {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Package-visible; appended as the second-to-last training argument.
     */
    static final String MULTICLASS_ONE_AGAINST_ALL_WITH_LABEL_ARG = "oaa";

    private static final boolean DEFAULT_NORMALIZE_SCORE = false;
    private static final boolean DEFAULT_MULTI_CLASS = false;

    private VowpalWabbitClassifier classifier;

    public VowpalWabbitConfigurationAlgorithm(VowpalWabbitClassifier classifier, ConfigurationData configurationData) {
        super(configurationData);
        this.classifier = classifier;
    }

    @Override
    public IMlConfig initConfig() throws ReflectiveOperationException {
        // The cast holds because createIMlConfig returns a VowpalWabbitMlConfig; by this point the
        // base has already applied the shared settings.
        VowpalWabbitMlConfig mlConfig = (VowpalWabbitMlConfig) super.initConfig();
        PipelineConfiguration pipelineConfiguration = configurationData.getPipelineConfiguration();
        if (pipelineConfiguration != null) {
            // Defaults to false when the pipeline does not set multiClass; with no pipeline
            // configuration the flag is not set at all.
            mlConfig.setMultiClassClassification(pipelineConfiguration.getParameter("multiClass", DEFAULT_MULTI_CLASS));
        }
        return mlConfig;
    }

    @Override
    protected boolean getDefaultNormalizeScore() {
        return DEFAULT_NORMALIZE_SCORE;
    }

    @Override
    protected BaseMlConfig createIMlConfig() {
        return new VowpalWabbitMlConfig();
    }

    @Override
    protected List<String> initTrainingArguments() throws InstantiationException, IllegalAccessException {
        SerializableModel serializableModel = classifier.getSerializableModel();
        // The serializer class comes from the SerializableModel's value() and needs an accessible
        // no-argument constructor.
        VowpalWabbitClassifierSerializer serializer = ((Class<VowpalWabbitClassifierSerializer>) serializableModel.value()).newInstance();
        Map<String, String> parameters = serializer.saveToMap(classifier);
        List<String> trainingArguments = new ArrayList<>();
        trainingArguments.add(serializer.getClass().getName());
        // The first two entries are the serializer's class name and the model name; without a
        // modelName key, null is added.
        trainingArguments.add(parameters.remove("modelName"));
        parameters.forEach((pname, pvalue) -> {
            trainingArguments.add(pname);
            trainingArguments.add(pvalue);
        });
        trainingArguments.add(MULTICLASS_ONE_AGAINST_ALL_WITH_LABEL_ARG);
        // Added as the literal text ${numOfClasses}; nothing in this class replaces it.
        trainingArguments.add("${numOfClasses}");
        logger.info("Training arguments: {}", StringUtils.join(trainingArguments, ","));
        return trainingArguments;
    }
}
