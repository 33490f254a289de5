/*
 * Pairs a variable with a mutable number; next walks through the variable's integer range in
 * place.
 */
package com.dorsadex.nlp.uima.api.hpo.model;

/**
 * The value one {@link Variable} takes in a {@link Parameters} set.
 */
public class Value {

    private final Variable variable;

    private Number value;

    public Value(Variable variable, Number value) {
        this.variable = variable;
        this.value = value;
    }

    public Variable getVariable() {
        return variable;
    }

    public Number getValue() {
        return value;
    }

    public void setValue(Number value) {
        this.value = value;
    }

    /**
     * Steps to the next value of the variable, wrapping from max back to min.
     */
    public Value next() {
        // Uses the integer part, so a value of 2.7 steps to 3. Example with min 1 and max 3: 3
        // wraps to 1. next returns this, not a new Value.
        int next = value.intValue() + 1;
        value = next > variable.getMax() ? variable.getMin() : next;
        return this;
    }

    @Override
    public String toString() {
        return variable.getName() + "=" + value;
    }
}
