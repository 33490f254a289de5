/*
 * Turns an SDK F-beta score description into one of three optimizer score functions. The micro
 * flag is checked first and gives a micro-averaged score limited to selected classes. Otherwise,
 * beta equal to 1 with no weights gives a plain average F1 score, and any other case gives a
 * weighted average F-beta score that gets the beta and the full weights map.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo.score;

import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.AvgF1Score;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.AvgMicroFBetaScore;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.ScoreFunction;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.WeightedAvgFBetaScore;
import com.dorsadex.vds.sdk.hpo.score.FBetaScoreFunction;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Precision;

public class FBetaScoreFunctionConverter implements ScoreFunctionConverter<FBetaScoreFunction> {

    @Override
    public ScoreFunction convert(FBetaScoreFunction scoreFunction) {
        if (scoreFunction.isMicro()) {
            // if it's weighted micro score function, let's use classes with weight = 1 as "included" for our implementation of AvgMicroFBetaScore
            Set<String> includedClasses = scoreFunction.getWeights().entrySet().stream()
                    .filter((e) -> Precision.equals(e.getValue(), 1d, Precision.EPSILON))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
            return AvgMicroFBetaScore.avgMicroFBetaScoreClassesToInclude(scoreFunction.getBeta(), includedClasses.toArray(new String[includedClasses.size()]));
        } else {
            // Example: beta 1.0 with an empty map gives AvgF1Score, while beta 1.0 with weights
            // {A=2.0} or beta 0.5 with no weights takes the weighted branch.
            if (Precision.equals(scoreFunction.getBeta(), 1d, Precision.EPSILON) && scoreFunction.getWeights().isEmpty()) {
                return new AvgF1Score();
            } else {
                return new WeightedAvgFBetaScore(scoreFunction.getBeta(), scoreFunction.getWeights());
            }
        }
    }

    @Override
    public Class<FBetaScoreFunction> getConvertableClass() {
        return FBetaScoreFunction.class;
    }
}
