package com.dorsadex.ml.statistics.learner.model;

/**
 * @see BaseModel for additional functionality
 */
public interface Model<T, P, PR> {

    /**
     * Fits the model to inputData, which predict() depends on.
     */
    void train(T inputData);

    PR predict(P input);
}
