/*
 * Holds one training example: a list of features and an outcome of type O. The constructors copy
 * the given collection into a fresh `ArrayList`, so later changes to the caller's collection do
 * not reach the instance. `setFeatures` keeps the passed list itself. Equality and hash code
 * depend on both the outcome and the feature list.
 */
package com.dorsadex.mlbridge.instance;

import com.google.common.base.Objects;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Instance<O> implements Serializable {

    private List<Feature> features;

    /**
     * Stays null unless a one- or two-argument outcome constructor or `setOutcome` supplies a
     * value.
     */
    private O outcome = null;

    public Instance() {
        this.features = new ArrayList<>();
    }

    public Instance(O outcome) {
        this.features = new ArrayList<>();
        this.outcome  = outcome;
    }

    public Instance(O outcome, Collection<Feature> features) {
        this.features = new ArrayList<>();
        this.outcome  = outcome;
        this.features.addAll(features);
    }

    public Instance(Collection<Feature> features) {
        this.features = new ArrayList<>();
        this.features.addAll(features);
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public O getOutcome() {
        return outcome;
    }

    public void setOutcome(O outcome) {
        this.outcome = outcome;
    }

    /**
     * Stores the given reference rather than a copy, and returns this so calls can be chained.
     */
    public Instance<O> setFeatures(List<Feature> features) {
        this.features = features;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // Because of erasure, the outcome type is not checked, and two instances with equal
        // outcomes and equal feature lists are equal.
        if (!(obj instanceof Instance)) {
            return false;
        }
        Instance<?> other = (Instance<?>) obj;

        return (Objects.equal(outcome, other.outcome) && Objects.equal(features, other.features));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.outcome, this.features);
    }
}
