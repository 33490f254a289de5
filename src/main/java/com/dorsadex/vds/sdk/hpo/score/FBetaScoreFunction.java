/*
 * Carries the settings of an F-beta hyperparameter score: beta, per-class weights and whether to
 * average micro. It only holds them; no scoring happens here.
 */
package com.dorsadex.vds.sdk.hpo.score;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.hpo.ScoreFunction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Hyperparameter search score: F-beta averaged over the classes, macro (weighted by the class
 * weights) or micro (over the classes of weight 1). The training converts it to its evaluation
 * score.
 */
@Api
@Experimental
public class FBetaScoreFunction implements ScoreFunction {

    private final double beta;
    private final Map<String, Double> weights;
    private final boolean micro;

    public FBetaScoreFunction(double beta) {
        // Defaults to macro averaging with no class weights.
        this(beta, Collections.emptyMap(), false);
    }

    public FBetaScoreFunction(double beta, Map<String, Double> weights, boolean micro) {
        this.beta = beta;
        // Copied, so later changes to the caller's map are not seen; a null map makes the HashMap
        // constructor throw NullPointerException.
        this.weights = new HashMap<>(weights);
        this.micro = micro;
    }

    public double getBeta() {
        return beta;
    }

    public Map<String, Double> getWeights() {
        return weights;
    }

    public boolean isMicro() {
        return micro;
    }
}
