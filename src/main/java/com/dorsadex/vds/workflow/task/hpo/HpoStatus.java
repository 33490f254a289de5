/*
 * Holds the progress of an HPO run: iteration, running time, completed experiment count, a
 * completion flag, the best score with its experiment id, and how many experiments share that
 * score. The values are plain getters and setters with no validation or derived fields.
 */
package com.dorsadex.vds.workflow.task.hpo;

public class HpoStatus {
    private int iteration;
    private long runningTime;
    private long hpoTimeLimit;
    private int completedExperimentsCount;
    private boolean isCompleted;
    /**
     * Starts at -1.0, the same value FailedExperimentHandlingTask stores as a failed experiment's
     * score. Until a better result is set, the best score cannot be told apart from a failure.
     */
    private double bestScore = -1.0;
    private String bestExperimentId;
    /**
     * Counts the experiments that tie the current best score. It is a long, while the completed
     * count is an int.
     */
    private long experimentCountWithTheSameBestScore;

    public int getIteration() {
        return iteration;
    }

    public void setIteration(int iteration) {
        this.iteration = iteration;
    }

    public long getRunningTime() {
        return runningTime;
    }

    public void setRunningTime(long runningTime) {
        this.runningTime = runningTime;
    }

    public int getCompletedExperimentsCount() {
        return completedExperimentsCount;
    }

    public void setCompletedExperimentsCount(int completedExperimentsCount) {
        this.completedExperimentsCount = completedExperimentsCount;
    }

    public long getExperimentCountWithTheSameBestScore() {
        return experimentCountWithTheSameBestScore;
    }

    public void setExperimentCountWithTheSameBestScore(long experimentCountWithTheSameBestScore) {
        this.experimentCountWithTheSameBestScore = experimentCountWithTheSameBestScore;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public double getBestScore() {
        return bestScore;
    }

    public void setBestScore(double bestScore) {
        this.bestScore = bestScore;
    }

    public String getBestExperimentId() {
        return bestExperimentId;
    }

    public void setBestExperimentId(String bestExperimentId) {
        this.bestExperimentId = bestExperimentId;
    }
}
