/*
 * Reads a tab-separated table of per-tag PRECISION and RECALL, computes each tag's F-beta through
 * CalculateScoreUtil.fBeta, and combines the rows into one number. Rows where precision, recall or
 * F-beta lie within Precision.EPSILON of zero are zeroed out entirely. With no weight map and a
 * row tagged OVERALL, that row's score is returned as is. Otherwise the result is a weighted mean
 * of every row's score, using the map's weight for a listed tag and defaultWeight for the rest. An
 * IOException while reading yields 0.0.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.score;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.math3.util.Precision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Weighted average F beta score.
 */
public final class WeightedAvgFBetaScore implements ScoreFunction {
    private static final Logger logger = LoggerFactory.getLogger(WeightedAvgFBetaScore.class);

    /**
     * The constructor always replaces beta; defaultWeight stays 1.0 unless the three-argument
     * constructor is used.
     */
    private       double         beta          = 1.0;
    private       double         defaultWeight = 1.0;
    /**
     * May be null or empty; in either case an OVERALL row, if present, decides the score.
     */
    private final Map<String, Double> weights;

    public WeightedAvgFBetaScore(double beta, Map<String, Double> weights) {
        this.beta = beta;
        this.weights = weights;
    }

    public WeightedAvgFBetaScore(double beta, double defaultWeight, Map<String, Double> weights) {
        this(beta, weights);
        this.defaultWeight = defaultWeight;
    }


    @Override
    public final Double score(File scoreFile) {

        try (CSVParser csvParser = CSVParser.parse(scoreFile, Charsets.UTF_8, CSVFormat.TDF.withHeader())) {
            List<CalculateScoreUtil.TagResult> tagResults = new ArrayList<>();
            csvParser.forEach(row -> {
                final String tag = row.get("TAG");
                double       p   = Double.parseDouble(row.get("PRECISION"));
                double       r   = Double.parseDouble(row.get("RECALL"));
                double       f1  = CalculateScoreUtil.fBeta(p, r, beta);

                // If any one of the three is effectively zero, all three are stored as zero so the
                // row cannot add a partial score.
                if (Precision.equals(p, 0.0, Precision.EPSILON) || Precision.equals(r, 0.0, Precision.EPSILON) || Precision
                    .equals(f1, 0.0, Precision.EPSILON)) {
                    p = 0.0;
                    r = 0.0;
                    f1 = 0.0;
                }

                CalculateScoreUtil.TagResult tagResult = new CalculateScoreUtil.TagResult(tag, p, r, f1);
                tagResults.add(tagResult);
            });

            Optional<CalculateScoreUtil.TagResult> overall = tagResults.stream()
                .filter(tagResult -> "OVERALL".equalsIgnoreCase(tagResult.getTag()))
                .findAny();

            if ((weights == null || weights.isEmpty()) && overall.isPresent()) {
                return overall.get().getScore();
            } else {
                double weightedScoreSum = 0.0, sum = 0.0;
                for (CalculateScoreUtil.TagResult tr : tagResults) {
                    double weight = defaultWeight;
                    if (weights != null && weights.containsKey(tr.getTag())) {
                        weight = weights.get(tr.getTag());
                    }
                    sum += weight;
                    weightedScoreSum += (weight * tr.getScore());
                }
                // Example: weights {A=2.0}, default 1.0, and rows A scoring 0.8 and B scoring 0.5
                // give (1.6 + 0.5) / 3 = 0.7. An OVERALL row not listed in the map also counts at
                // the default weight. No rows, or weights summing to zero or less, give 0.0.
                return sum > 0.0 ? weightedScoreSum / sum : 0.0;
            }

        } catch (IOException e) {
            logger.error("Error caluclating score. Score 0.0 will be returned.", e);
            return 0.0;
        }
    }
}
