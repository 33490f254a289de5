/*
 * Mutable bean holding a single mean squared error value, set through the constructor or the
 * setter.
 */
package com.dorsadex.ml.statistics.learner.metrics;

public class ModelMetrics {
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
