/*
 * Carries the settings of a scikit-learn decision tree for the python bridge, which is only a
 * random seed. The constructor is private, so instances come from Builder. The model name
 * "decision_tree" goes to the base class, and DecisionTreeClassifierSerializer turns the seed into
 * parameters and bridge arguments.
 */
package com.dorsadex.vds.sdk.ml.sklearn.decisiontree;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.ml.serialize.SerializableModel;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;

/**
 * scikit-learn's DecisionTreeClassifier (sklearn.tree), fitted through the python bridge. Unset settings keep scikit-learn's defaults.
 */
@Api
@Experimental
@SerializableModel(DecisionTreeClassifierSerializer.class)
public class DecisionTreeClassifier extends BasePythonClassifier {

    private static final long serialVersionUID = 1L;

    public static final String MODEL_NAME = "decision_tree";

    /**
     * Null means no seed was set, and the serializer then sends no random_state.
     */
    private Integer seed;

    private DecisionTreeClassifier(Builder builder) {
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

        public DecisionTreeClassifier build() {
            return new DecisionTreeClassifier(this);
        }
    }
}
