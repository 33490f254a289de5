/*
 * Plugs the Vowpal Wabbit undersampling balancer into the base rebalancer, giving it the shared
 * path configuration, cost and seed, and names training-data.vw as the file to rebalance.
 */
package com.dorsadex.vds.nlp.rebalancing.undersampling;

import com.dorsadex.nlp.uima.api.balancing.BaseBalancer;
import com.dorsadex.nlp.uima.python.vowpal.VowpalWabbitIeUndersamplingBalancer;

import java.nio.file.Path;

public class VowpalWabbitIeUndersamplingTrainingSetRebalancer extends BaseIeUndersamplingTrainingSetRebalancer {

    public VowpalWabbitIeUndersamplingTrainingSetRebalancer(
            Path trainingFolder,
            Path outputModelFolder,
            double searchModelCost,
            Long seed
    ) {
        super(trainingFolder, outputModelFolder, searchModelCost, seed);
    }

    @Override
    protected BaseBalancer createBalancer() {
        return new VowpalWabbitIeUndersamplingBalancer(undersamplingPathsConfiguration, searchModelCost, seed);
    }

    @Override
    protected String getTrainingFileName() {
        // Resolved in the output model folder; process() backs it up as
        // training-data.vw-unbalanced before balancing.
        return "training-data.vw";
    }
}
