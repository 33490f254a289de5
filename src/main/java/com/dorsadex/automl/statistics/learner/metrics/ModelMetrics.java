/*
 * Holds a model's mean squared error as one mutable value; the no-argument constructor leaves it
 * at zero.
 */
package com.dorsadex.automl.statistics.learner.metrics;

/**
 * Model metrics holder.
 */
public class ModelMetrics {

    /**
     * Mean squared error.
     */
    private double mse;

    public ModelMetrics() {
    }

    public ModelMetrics(double mse) {
        this.mse = mse;
    }

    public double getMse() {
        return mse;
    }

    public void setMse(double mse) {
        this.mse = mse;
    }
}
