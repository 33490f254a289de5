/*
 * Extends the aggregate-and-convert feature task with an undersampling pass after each
 * training-set rebalance. Each overridden hook first runs the parent's rebalance. It then builds
 * an undersampling rebalancer from the L1 model folder, the inherited output folder, the search
 * model cost and an optional random seed, and runs it. The Liblinear and Vowpal Wabbit hooks
 * differ only in which rebalancer class they build.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.nlp.rebalancing.undersampling.BaseIeUndersamplingTrainingSetRebalancer;
import com.dorsadex.vds.nlp.rebalancing.undersampling.LiblinearIeUndersamplingTrainingSetRebalancer;
import com.dorsadex.vds.nlp.rebalancing.undersampling.VowpalWabbitIeUndersamplingTrainingSetRebalancer;

import java.io.IOException;
import java.nio.file.Paths;

public class ResampledAggregateAndConvertFeaturesTask extends IeAggregateAndConvertFeaturesTask {

    public static final String PARAM_SEARCH_MODEL_COST = "modelCost";
    public static final String PARAM_L1_MODEL_FOLDER = "l1ModelFolder";

    @Parameter(PARAM_L1_MODEL_FOLDER)
    private String l1ModelFolder;

    /**
     * A primitive double, so it stays 0.0 when the parameter is never injected.
     */
    @Parameter(PARAM_SEARCH_MODEL_COST)
    private double searchModelCost;

    @Override
    protected void liblinearRebalanceTrainingSet() throws IOException {
        // Parent rebalancing completes before undersampling starts, so the undersampler is given
        // outputFolder after the parent has finished with it.
        super.liblinearRebalanceTrainingSet();

        // Null when randomSeed yields no long value; the rebalancer is then constructed with a
        // null seed.
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);

        BaseIeUndersamplingTrainingSetRebalancer trainingSetRebalancer = new LiblinearIeUndersamplingTrainingSetRebalancer(
                Paths.get(l1ModelFolder), Paths.get(outputFolder), searchModelCost, seed);
        trainingSetRebalancer.process();
    }

    @Override
    protected void vowpalRebalanceTrainingSet() throws IOException {
        // Same order as the Liblinear hook: parent rebalance first, then undersampling with the
        // same folder, cost and seed inputs.
        super.vowpalRebalanceTrainingSet();

        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
        BaseIeUndersamplingTrainingSetRebalancer trainingSetRebalancer = new VowpalWabbitIeUndersamplingTrainingSetRebalancer(
                Paths.get(l1ModelFolder), Paths.get(outputFolder), searchModelCost, seed);
        trainingSetRebalancer.process();
    }

    /**
     * Adds the L1 model folder and search cost setters to the parent descriptor's parameters.
     */
    public static class Descriptor
            extends IeAggregateAndConvertFeaturesTask.Descriptor<ResampledAggregateAndConvertFeaturesTask> {
        public Descriptor() {
            super(ResampledAggregateAndConvertFeaturesTask.class);
        }

        public Descriptor l1ModelFolder(String l1ModelFolder) {
            return (Descriptor) parameter(PARAM_L1_MODEL_FOLDER, l1ModelFolder);
        }

        public Descriptor searchModelCost(double searchModelCost) {
            return (Descriptor) parameter(PARAM_SEARCH_MODEL_COST, searchModelCost);
        }
    }
}
