/*
 * Holds four quality measures computed from TP, FP, FN and TN counts. They are set only through
 * the Builder, which fromCounts uses, and cannot change after build.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics.model;

/**
 * Quality of a model for one field or label: precision, recall, F1 and accuracy.
 */
public class ModelEvaluationResult {

    private final double precision;
    private final double recall;
    private final double f1;
    private final double accuracy;

    private ModelEvaluationResult(Builder builder) {
        this.precision = builder.precision;
        this.recall = builder.recall;
        this.f1 = builder.f1;
        this.accuracy = builder.accuracy;
    }

    /**
     * Computes the measures from outcome counts; a measure with a zero denominator is 0.
     */
    public static ModelEvaluationResult fromCounts(int tp, int fp, int fn, int tn) {
        // Example: tp=8, fp=2, fn=4, tn=0 gives precision 0.8, recall 8/12≈0.667, F1 16/22≈0.727
        // and accuracy 8/14≈0.571.
        return new Builder()
                .precision(ratio(tp, tp + fp))
                .recall(ratio(tp, tp + fn))
                .f1(ratio(2 * tp, 2 * tp + fp + fn))
                .accuracy(ratio(tp + tn, tp + tn + fp + fn))
                .build();
    }

    private static double ratio(int numerator, int denominator) {
        // A zero denominator returns 0 rather than NaN, so all-zero counts give 0 for every
        // measure.
        return denominator == 0 ? 0 : (double) numerator / denominator;
    }

    public double getPrecision() {
        return precision;
    }

    public double getRecall() {
        return recall;
    }

    public double getF1() {
        return f1;
    }

    public double getAccuracy() {
        return accuracy;
    }

    /**
     * A measure that is never set stays 0.0; build can be called more than once, and each call
     * gives a new result.
     */
    public static class Builder {
        private double precision;
        private double recall;
        private double f1;
        private double accuracy;

        public Builder precision(double precision) {
            this.precision = precision;
            return this;
        }

        public Builder recall(double recall) {
            this.recall = recall;
            return this;
        }

        public Builder f1(double f1) {
            this.f1 = f1;
            return this;
        }

        public Builder accuracy(double accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public ModelEvaluationResult build() {
            return new ModelEvaluationResult(this);
        }
    }
}
