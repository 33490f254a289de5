/*
 * Compares experiment scores within a 1e-9 tolerance and picks the best-scoring experiment from a
 * set.
 */
package com.dorsadex.vds.workflow.task.hpo.util;

import com.dorsadex.vds.hpo.dto.HpoExperimentData;

import java.util.Set;

import org.apache.commons.math3.util.Precision;

public final class HpoExperimentsUtils {

    public static final double EPSILON = 1e-9;

    private HpoExperimentsUtils() {}

    /**
     * Returns null for an empty set, or when no score is more than EPSILON above -1. On ties
     * within EPSILON, the first experiment met in the set's iteration order is kept.
     */
    public static HpoExperimentData findBestExperiment(Set<HpoExperimentData> experimentsResults) {
        double bestScore = -1;
        HpoExperimentData result = null;

        for (HpoExperimentData experimentResult : experimentsResults) {
            double score = experimentResult.getParameters().getScore();
            if (compareScores(score, bestScore) > 0) {
                result = experimentResult;
                bestScore = score;
            }
        }
        return result;
    }

    /**
     * Returns 0 when the values lie within EPSILON of each other, otherwise -1 or 1.
     */
    public static int compareScores(double a, double b) {
        return Precision.compareTo(a, b, EPSILON);
    }

    public static boolean equalsScores(double a, double b) {
        return Precision.equals(a, b, EPSILON);
    }
}
