/*
 * Carries the settings of a scikit-learn linear support vector classifier for the python bridge,
 * which is only a random seed. The constructor is private, so instances come from Builder. The
 * model name "linear_svc" goes to the base class, and LinearSupportVectorClassifierSerializer
 * turns the seed into parameters and bridge arguments.
 */
package com.dorsadex.vds.sdk.ml.sklearn.linearsvc;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.ml.serialize.SerializableModel;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;

/**
 * scikit-learn's LinearSVC (sklearn.svm), fitted through the python bridge. Unset settings keep scikit-learn's defaults.
 */
@Api
@Experimental
@SerializableModel(LinearSupportVectorClassifierSerializer.class)
public class LinearSupportVectorClassifier extends BasePythonClassifier {

    private static final long serialVersionUID = 1L;

    public static final String MODEL_NAME = "linear_svc";

    /**
     * Null means no seed was set, and the serializer then sends no random_state.
     */
    private Integer seed;

    private LinearSupportVectorClassifier(Builder builder) {
        super(MODEL_NAME);
        this.seed = builder.seed;
    }

    public Integer getSeed() {
        return seed;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private Integer seed;

        public Builder seed(Integer seed) {
            this.seed = seed;
            return this;
        }

        public LinearSupportVectorClassifier build() {
            return new LinearSupportVectorClassifier(this);
        }
    }
}
