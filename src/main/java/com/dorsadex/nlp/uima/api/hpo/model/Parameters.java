/*
 * Holds one scored point of a search space: an ordered list of variable values, a string key built
 * once from them, and a mutable score. The key alone drives equals and hashCode, so instances can
 * be cached and deduplicated by their settings. compareTo sorts by descending score. diddle
 * derives a neighbouring point by copying the values and advancing one of them, and create copies
 * a point under a new score.
 */
package com.dorsadex.nlp.uima.api.hpo.model;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class Parameters implements Comparable<Parameters> {

    /**
     * Builds a new Value for each entry, so changing the copy's values leaves the original's Value
     * objects untouched.
     */
    public static Parameters create(Parameters originalParams, double score) {
        var newValues = originalParams.values.stream().map(v -> new Value(v.getVariable(), v.getValue())).collect(Collectors.toList());
        return new Parameters(newValues, score);
    }

    // modifiable list of values
    private final List<Value> values;
    // unique - for caching
    private final String key;
    // mutable
    private double score;

    public Parameters(List<Value> values) {
        this(values, 0d);
    }

    public Parameters(List<Value> values, final double score) {
        // modifiable
        this.values = values;
        // The key joins name=value pairs in list order, each value rendered through intValue().
        // For example, variables a with 2 and b with 0 give "a=2,b=0". It is computed only here,
        // so later changes to the values list do not update it.
        key = this.values.stream().map(v -> v.getVariable().getName() + "=" + Integer.toString(v.getValue().intValue())).collect(Collectors.joining(","));
        this.score = score;
    }

    public String getKey() {
        return key;
    }

    public Value get(int index) {
        return values.get(index);
    }

    /**
     * Copies every value, calls next() on the copy at idx only, and returns a new point whose
     * score is 0.
     */
    public Parameters diddle(int idx) {
        var newValues = values.stream().map(v -> new Value(v.getVariable(), v.getValue())).collect(Collectors.toList());
        newValues.get(idx).next();
        return new Parameters(newValues);
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getSize() {
        return values.size();
    }

    /**
     * Counts the values whose integer value is positive; for values 0, 3 and 1 the rank is 2.
     */
    public int getRank() {
        return values.stream().mapToInt(v -> v.getValue().intValue() > 0 ? 1 : 0).sum();
    }

    public Set<Variable> getVariables() {
        return values.stream().map(Value::getVariable).collect(Collectors.toSet());
    }

    public List<Value> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Parameters that = (Parameters) o;
        // Two points are equal when they have the same size and key, whatever their scores.
        return getSize() == that.getSize() && getKey().equals(that.getKey());
    }

    @Override
    public int hashCode() {
        // Hashes the key only, matching equals.
        return getKey() != null ? getKey().hashCode() : 0;
    }

    @Override
    public int compareTo(Parameters other) {
        // The arguments are swapped so that higher scores sort first: scores 0.2 and 0.9 order as
        // 0.9, then 0.2.
        return Double.compare(other.getScore(), this.getScore());
    }

    @Override
    public String toString() {
        return getKey() + ':' + getScore();
    }
}
