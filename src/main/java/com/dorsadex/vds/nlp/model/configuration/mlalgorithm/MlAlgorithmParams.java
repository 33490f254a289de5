/*
 * Holds the result of configuring an algorithm: the ML config, the training arguments and an
 * optional preferred outcome order. The first two are set at construction, and the order is
 * attached afterwards through a chained setter. Equality and hashing use only the config and the
 * arguments, while toString shows all three.
 */
package com.dorsadex.vds.nlp.model.configuration.mlalgorithm;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.api.parameter.sweeping.FixedSetDimension;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;

import java.util.List;
import java.util.Objects;

/**
 * <p>Container for:</p>
 * <ul>
 *     <li>MlConfig</li>
 *     <li>Arguments for Train Tasks</li>
 *     <li>Preferred Outcomes Order</li>
 * </ul>
 */
public class MlAlgorithmParams {

    private IMlConfig mlConfig;
    private List<String> trainArguments;
    /**
     * Stays null unless preferredOutcomesOrder is called; Liblinear always calls it, and may pass
     * null.
     */
    private FixedSetDimension preferredOutcomesOrder;

    public MlAlgorithmParams(IMlConfig mlConfig, List<String> trainArguments) {
        this.mlConfig = mlConfig;
        this.trainArguments = trainArguments;
    }

    /**
     * Mutates this instance and returns it, so the call can be chained onto a freshly built
     * object.
     */
    public MlAlgorithmParams preferredOutcomesOrder(FixedSetDimension preferredOutcomesOrder) {
        this.preferredOutcomesOrder = preferredOutcomesOrder;
        return this;
    }

    public IMlConfig getMlConfig() {
        return mlConfig;
    }

    public List<String> getTrainArguments() {
        // The list is returned as given, not copied.
        return trainArguments;
    }

    public FixedSetDimension getPreferredOutcomesOrder() {
        return preferredOutcomesOrder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MlAlgorithmParams that = (MlAlgorithmParams) o;
        // Two instances that differ only in preferredOutcomesOrder compare equal.
        return Objects.equals(mlConfig, that.mlConfig) &&
                Objects.equals(trainArguments, that.trainArguments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mlConfig, trainArguments);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mlConfig", mlConfig)
                .add("trainArguments", trainArguments)
                .add("preferredOutcomesOrder", preferredOutcomesOrder)
                .toString();
    }
}
