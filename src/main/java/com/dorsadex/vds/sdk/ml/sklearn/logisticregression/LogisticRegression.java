/*
 * Carries the settings of a scikit-learn logistic regression for the python bridge: an iteration
 * limit and a random seed. The constructor is private, so instances come from Builder. The model
 * name "logistic_regression" goes to the base class, and LogisticRegressionSerializer maps the two
 * settings to parameters and bridge arguments.
 */
package com.dorsadex.vds.sdk.ml.sklearn.logisticregression;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.ml.serialize.SerializableModel;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;

/**
 * scikit-learn's LogisticRegression (sklearn.linear_model), fitted through the python bridge. Unset settings keep scikit-learn's defaults.
 */
@Api
@Experimental
@SerializableModel(LogisticRegressionSerializer.class)
public class LogisticRegression extends BasePythonClassifier {

    private static final long serialVersionUID = 1L;

    public static final String MODEL_NAME = "logistic_regression";

    /**
     * Either field may be null, meaning unset; the serializer sends max_iter and random_state only
     * for the fields that are not null.
     */
    private Integer maxIterations;
    private Integer seed;

    private LogisticRegression(Builder builder) {
        super(MODEL_NAME);
        this.maxIterations = builder.maxIterations;
        this.seed = builder.seed;
    }

    public Integer getMaxIterations() {
        return maxIterations;
    }

    public Integer getSeed() {
        return seed;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private Integer maxIterations;
        private Integer seed;

        /**
         * Passing null clears a value set earlier.
         */
        public Builder maxIterations(Integer maxIterations) {
            this.maxIterations = maxIterations;
            return this;
        }

        public Builder seed(Integer seed) {
            this.seed = seed;
            return this;
        }

        public LogisticRegression build() {
            return new LogisticRegression(this);
        }
    }
}
