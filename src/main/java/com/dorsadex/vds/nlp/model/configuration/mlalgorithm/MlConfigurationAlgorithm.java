/*
 * Defines the shared steps that produce an ML configuration and training arguments for one
 * classifier type. configureParams runs initConfig and then initTrainingArguments and combines
 * both into MlAlgorithmParams. Subclasses supply the concrete config object, the default for score
 * normalization and the argument list. initConfig fills the common settings from the configuration
 * data and its pipeline configuration.
 */
package com.dorsadex.vds.nlp.model.configuration.mlalgorithm;

import com.dorsadex.nlp.uima.api.wrapper.BaseMlConfig;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * <p>Base class for classes that are responsible for filling {@link BaseMlConfig} with values</p>
 */
public abstract class MlConfigurationAlgorithm {

    private static final boolean DEFAULT_VALUE_BASED_EVALUATION = true;
    private static final boolean DEFAULT_CASE_SENSITIVE = true;
    private static final boolean DEFAULT_PUNCT_INCLUDED = true;
    /**
     * Shared with subclasses, which read parameters such as "classes" and the pipeline
     * configuration from it.
     */
    protected ConfigurationData configurationData;

    public MlConfigurationAlgorithm(ConfigurationData configurationData) {
        this.configurationData = configurationData;
    }

    public MlAlgorithmParams configureParams() {
        try {
            IMlConfig mlConfig = initConfig();
            List<String> trainArguments = initTrainingArguments();
            return new MlAlgorithmParams(mlConfig, trainArguments);
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Failed to init MlAlgorithmParams: %s", e));
        }
    }

    public IMlConfig initConfig() throws ReflectiveOperationException {
        BaseMlConfig mlConfig = createIMlConfig();
        // A multi-value field turns single-value mode off; getFieldInfo must not return null.
        mlConfig.setSingleValueBased(!configurationData.getFieldInfo().isMultiValue());
        PipelineConfiguration pipelineConfiguration = configurationData.getPipelineConfiguration();
        // Without a pipeline configuration, the evaluation flags and normalization are not set
        // here and keep whatever the new config object holds.
        if (pipelineConfiguration != null) {
            mlConfig.setIsValueBasedEvaluation(
                    isValueBasedEvaluation(pipelineConfiguration),
                    isCaseSensitive(pipelineConfiguration),
                    isPunctIncluded(pipelineConfiguration));
            // The default comes from the subclass: true for Liblinear and false for the other
            // algorithms in this package.
            mlConfig.setNormalizeScore(isNormalizedScore(pipelineConfiguration));
        }
        return mlConfig;
    }

    private Boolean isValueBasedEvaluation(PipelineConfiguration pipelineConfiguration) {
        // Each flag takes the pipeline's value and falls back to the constant default, which is
        // true for all three flags.
        return pipelineConfiguration.getParameter("valueBasedEvaluation", DEFAULT_VALUE_BASED_EVALUATION);
    }

    private Boolean isCaseSensitive(PipelineConfiguration pipelineConfiguration) {
        return pipelineConfiguration.getParameter("caseSensitive", DEFAULT_CASE_SENSITIVE);
    }

    private Boolean isPunctIncluded(PipelineConfiguration pipelineConfiguration) {
        return pipelineConfiguration.getParameter("puncCharPrefixSuffixIncluded", DEFAULT_PUNCT_INCLUDED);
    }

    private Boolean isNormalizedScore(PipelineConfiguration pipelineConfiguration) {
        return pipelineConfiguration.getParameter("normalizeScore", getDefaultNormalizeScore());
    }

    protected abstract boolean getDefaultNormalizeScore();

    /**
     * Must return a new config object for initConfig to fill; the Vowpal Wabbit subclass casts the
     * result back to its own config type.
     */
    protected abstract BaseMlConfig createIMlConfig() throws ReflectiveOperationException;

    protected abstract List<String> initTrainingArguments() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException;
}
