/*
 * Translates an SDK-level HPO configuration into the workflow's HpoConfiguration and adds fields
 * for the extended optimizer settings. createHpoConfigurationAdapter first fills a new adapter
 * from a default MLP extended configuration, then overwrites it from the caller's configuration if
 * one is given, so unspecified extended settings keep the MLP defaults. Score functions are
 * converted through a static registry of converters keyed by SDK score function class, filled once
 * when the class loads. The setters return the adapter so calls can be chained.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo;

import com.dorsadex.nlp.uima.hyper.parameter.optimization.HpoType;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp.chooser.IChooser;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.AvgF1Score;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.ScoreFunction;
import com.dorsadex.nlp.uima.workflow.task.hpo.HpoConfiguration;
import com.dorsadex.vds.nlp.model.configuration.hpo.score.FBetaScoreFunctionConverter;
import com.dorsadex.vds.nlp.model.configuration.hpo.score.MSEScoreConverter;
import com.dorsadex.vds.nlp.model.configuration.hpo.score.RocAucScoreConverter;
import com.dorsadex.vds.nlp.model.configuration.hpo.score.RpAucScoreConverter;
import com.dorsadex.vds.nlp.model.configuration.hpo.score.RpcOver80AucScoreConverter;
import com.dorsadex.vds.nlp.model.configuration.hpo.score.ScoreFunctionAdapter;
import com.dorsadex.vds.nlp.model.configuration.hpo.score.ScoreFunctionConverter;
import com.dorsadex.vds.nlp.model.configuration.hpo.score.TotalCorrectCountScoreConverter;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HpoConfigurationAdapter extends HpoConfiguration {

    private HpoType hpoType;

    private int maxNumberOfIterations;

    private int numberOfInitialExperiments;

    private int batchSize;

    private Class<? extends IChooser> chooser;

    private int trainModelMemoryLimit;

    /**
     * Keyed by the class each converter reports through getConvertableClass; a second converter
     * for the same class would replace the first. Written only by the static block below.
     */
    private static final Map<Class<?>, ScoreFunctionConverter> SCORE_FUNCTIONS_CONVERTERS =
            new HashMap<>();

    static {
        // Registers the six known SDK score function converters; score functions not listed here
        // are handled by the fallbacks in resolveScoreFunctionImplementation.
        addScoreFunctionConverter(new MSEScoreConverter());
        addScoreFunctionConverter(new RocAucScoreConverter());
        addScoreFunctionConverter(new RpAucScoreConverter());
        addScoreFunctionConverter(new RpcOver80AucScoreConverter());
        addScoreFunctionConverter(new TotalCorrectCountScoreConverter());
        addScoreFunctionConverter(new FBetaScoreFunctionConverter());
    }

    public HpoType getHpoType() {
        return hpoType;
    }

    public HpoConfigurationAdapter setHpoType(HpoType hpoType) {
        this.hpoType = hpoType;
        return this;
    }

    public int getMaxNumberOfIterations() {
        return maxNumberOfIterations;
    }

    public HpoConfigurationAdapter setMaxNumberOfIterations(int maxNumberOfIterations) {
        this.maxNumberOfIterations = maxNumberOfIterations;
        return this;
    }

    public int getNumberOfInitialExperiments() {
        return numberOfInitialExperiments;
    }

    public HpoConfigurationAdapter setNumberOfInitialExperiments(int numberOfInitialExperiments) {
        this.numberOfInitialExperiments = numberOfInitialExperiments;
        return this;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public HpoConfigurationAdapter setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public Class<? extends IChooser> getChooser() {
        return chooser;
    }

    public HpoConfigurationAdapter setChooser(Class<? extends IChooser> chooser) {
        this.chooser = chooser;
        return this;
    }

    public int getTrainModelMemoryLimit() {
        return trainModelMemoryLimit;
    }

    public HpoConfigurationAdapter setTrainModelMemoryLimit(int trainModelMemoryLimit) {
        this.trainModelMemoryLimit = trainModelMemoryLimit;
        return this;
    }

    public static HpoConfigurationAdapter createHpoConfigurationAdapter(
            com.dorsadex.vds.sdk.api.hpo.HpoConfiguration hpoConfiguration) {
        HpoConfigurationAdapter adapter = new HpoConfigurationAdapter();
        // Seeds every field from a default MLP configuration: type MLP, 1000 iterations, 8 initial
        // experiments, batch size 8, SimulatedAnnealingAChooser and a memory limit of 4096.
        updateHpoParametersFromModelConfiguration(adapter,
                MlpExtendedHpoConfiguration.builder().build());

        // A null configuration keeps the MLP defaults. A non-null one overwrites all five standard
        // settings with whatever its getters return. Extended fields are replaced only for an
        // ExtendedHpoConfiguration, so a plain configuration keeps the default type, iterations,
        // initial experiments, batch size, chooser and memory limit.
        if (hpoConfiguration != null) {
            updateHpoParametersFromModelConfiguration(adapter, hpoConfiguration);
        }
        return adapter;
    }

    private static void updateHpoParametersFromModelConfiguration(HpoConfigurationAdapter adapter,
            com.dorsadex.vds.sdk.api.hpo.HpoConfiguration hpoConfiguration) {
        adapter.setTargetScore(hpoConfiguration.getTargetScore());
        adapter.setMaxExpWithSameBestScore(hpoConfiguration.getMaxExperimentsWithSameScore());
        // The limit is requested in seconds, whatever unit it was configured in.
        adapter.setTimeLimit(hpoConfiguration.getTimeLimit(TimeUnit.SECONDS));
        adapter.setCalcScoreFunc(
                resolveScoreFunctionImplementation(hpoConfiguration.getScoreFunction()));
        adapter.setMaxNumOfExp(hpoConfiguration.getMaxExperimentsTotal());
        if (isExtendedHpoConfiguration(hpoConfiguration)) {
            updateExtendedHpoParameters(adapter, (ExtendedHpoConfiguration) hpoConfiguration);
        }
    }


    private static void updateExtendedHpoParameters(HpoConfigurationAdapter adapter,
            ExtendedHpoConfiguration extendedHpoConfiguration) {
        HpoType hpoType = extendedHpoConfiguration.getHpoType();
        adapter.setHpoType(hpoType);
        adapter.setMaxNumberOfIterations(extendedHpoConfiguration.getMaxNumberOfIterations());
        adapter.setNumberOfInitialExperiments(
                extendedHpoConfiguration.getNumberOfInitialExperiments());
        adapter.setBatchSize(extendedHpoConfiguration.getBatchSize());
        // Only MLP is handled; any other type throws IllegalStateException after the common
        // extended fields were already written to the adapter. The cast relies on
        // MlpExtendedHpoConfiguration being the class whose constructor fixes the type to MLP.
        if (HpoType.MLP == hpoType) {
            MlpExtendedHpoConfiguration mlpExtendedHpoConfiguration =
                    (MlpExtendedHpoConfiguration) extendedHpoConfiguration;
            adapter.setChooser(mlpExtendedHpoConfiguration.getChooser());
            adapter.setTrainModelMemoryLimit(
                    mlpExtendedHpoConfiguration.getTrainModelMemoryLimit());
        } else {
            throw new IllegalStateException("Unknown case for hpo type '" + hpoType + "'");
        }
    }

    private static boolean isExtendedHpoConfiguration(
            com.dorsadex.vds.sdk.api.hpo.HpoConfiguration hpoConfiguration) {
        return hpoConfiguration instanceof ExtendedHpoConfiguration;
    }


    private static void addScoreFunctionConverter(ScoreFunctionConverter converter) {
        SCORE_FUNCTIONS_CONVERTERS.put(converter.getConvertableClass(), converter);
    }

    private static ScoreFunction resolveScoreFunctionImplementation(
            com.dorsadex.vds.sdk.api.hpo.ScoreFunction function) {
        // A missing score function defaults to average F1.
        if (function == null) {
            return new AvgF1Score();
        }
        // The lookup uses the exact runtime class, so a subclass of a registered score function
        // finds no converter and reaches the checks below.
        ScoreFunctionConverter<com.dorsadex.vds.sdk.api.hpo.ScoreFunction> scoreFunctionConverter =
                SCORE_FUNCTIONS_CONVERTERS.get(function.getClass());
        if (scoreFunctionConverter != null) {
            return scoreFunctionConverter.convert(function);
        } else if (function instanceof ScoreFunctionAdapter) {
            return (ScoreFunctionAdapter) function;
        } else {
            // Any other score function is rejected, and the message names its class.
            throw new IllegalConfigurationException(String.format("Unknown score function: %s",
                    function.getClass().getCanonicalName()));
        }
    }

}
