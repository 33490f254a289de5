/*
 * Holds one sweep value together with a mutable map of other parameters bound to it; equality and
 * hashing use the value and that map, but not the order.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One option of a {@link Dimension}, with the parameters of related dimensions that go with it.
 */
public class Parameter {

    private final Object value;

    private final Map<String, Object> relatedParameters = new HashMap<>();

    /**
     * Never set by the constructor, so it starts at 0; it plays no part in equals or hashCode.
     */
    private int order;

    public Parameter(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Returns the live map, so callers add related parameters through it; changing it after the
     * Parameter is in a hash set changes its hash.
     */
    public Map<String, Object> getRelatedParameters() {
        return relatedParameters;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Parameter other = (Parameter) o;
        return Objects.equals(value, other.value) && Objects.equals(relatedParameters, other.relatedParameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, relatedParameters);
    }

    @Override
    public String toString() {
        // Prints only the value, so two unequal Parameters with different related parameters can
        // print alike.
        return String.valueOf(value);
    }
}
