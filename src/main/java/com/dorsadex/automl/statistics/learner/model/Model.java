package com.dorsadex.automl.statistics.learner.model;

/**
 * Inteface for all models
 */
public interface Model<T, P, R> {

    /**
     * Train the model
     */
    void train(T data);

    /**
     * Predict the data
     */
    R predict(P data);

}
