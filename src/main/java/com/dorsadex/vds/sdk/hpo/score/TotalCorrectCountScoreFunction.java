/*
 * Holds the labels to leave out of a correct-count hyperparameter score; it only holds them.
 */
package com.dorsadex.vds.sdk.hpo.score;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.hpo.ScoreFunction;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Hyperparameter search score: number of correctly predicted items, leaving out the excluded
 * labels. The training converts it to its evaluation score.
 */
@Api
@Experimental
public class TotalCorrectCountScoreFunction implements ScoreFunction {

    private final Set<String> excludedLabels;

    public TotalCorrectCountScoreFunction(String... excludedLabels) {
        // LinkedHashSet keeps first-given order and drops repeats, so ("O", "B", "O") becomes [O,
        // B]; no arguments give an empty set.
        this.excludedLabels = new LinkedHashSet<>(Arrays.asList(excludedLabels));
    }

    public Set<String> getExcludedLabels() {
        return excludedLabels;
    }
}
