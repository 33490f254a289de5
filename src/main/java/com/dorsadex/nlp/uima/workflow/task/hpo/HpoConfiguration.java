/*
 * Holds the settings of one hyper-parameter optimization run as mutable properties with defaults:
 * at most 10000 experiments, a target score of 1.0, a time limit of 0, 250 experiments allowed
 * with the same best score, and an average F1 score function. The group id and the dimension
 * multimap have no default and stay null until their setters are called. No setter checks its
 * argument, so any range checks fall to the code that reads these values.
 */
package com.dorsadex.nlp.uima.workflow.task.hpo;

import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.AvgF1Score;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.score.ScoreFunction;

public class HpoConfiguration {

    private static final int DEFAULT_MAX_NUM_OF_EXPERIMENTS = 10000;
    private static final double DEFAULT_TARGET_SCORE = 1.0;
    private static final long DEFAULT_TIME_LIMIT = 0L;
    /**
     * Static, so every configuration that keeps the default shares this one AvgF1Score instance.
     */
    private static final AvgF1Score DEFAULT_CALC_SCORE_FUNCTION = new AvgF1Score();
    private static final int DEFAULT_MAX_EXP_WITH_SAME_BEST_SCORE = 250;

    private int maxNumOfExp = DEFAULT_MAX_NUM_OF_EXPERIMENTS;
    private double targetScore = DEFAULT_TARGET_SCORE;
    private long timeLimit = DEFAULT_TIME_LIMIT;
    /**
     * Typed long although its default is the int constant, which widens on assignment.
     */
    private long maxExpWithSameBestScore = DEFAULT_MAX_EXP_WITH_SAME_BEST_SCORE;
    private ScoreFunction calcScoreFunc = DEFAULT_CALC_SCORE_FUNCTION;
    private String groupId;
    /**
     * Each string key maps to a list of Dimension values; the getter and setter pass this
     * reference through unchanged.
     */
    private ListMultimap<String, Dimension> dimensions;

    public int getMaxNumOfExp() {
        return maxNumOfExp;
    }

    public void setMaxNumOfExp(int maxNumOfExp) {
        this.maxNumOfExp = maxNumOfExp;
    }

    public double getTargetScore() {
        return targetScore;
    }

    public void setTargetScore(double targetScore) {
        this.targetScore = targetScore;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public long getMaxExpWithSameBestScore() {
        return maxExpWithSameBestScore;
    }

    public void setMaxExpWithSameBestScore(long maxExpWithSameBestScore) {
        this.maxExpWithSameBestScore = maxExpWithSameBestScore;
    }

    public ScoreFunction getCalcScoreFunc() {
        return calcScoreFunc;
    }

    public void setCalcScoreFunc(ScoreFunction calcScoreFunc) {
        this.calcScoreFunc = calcScoreFunc;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setDimensions(ListMultimap<String, Dimension> dimensions) {
        this.dimensions = dimensions;
    }

    public ListMultimap<String, Dimension> getDimensions() {
        return dimensions;
    }

}
