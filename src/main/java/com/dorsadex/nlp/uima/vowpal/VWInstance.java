/*
 * Holds one Vowpal-Wabbit example: an integer label, an optional weight, the feature text and a
 * begin and end offset pair, all nullable. Setters return this so an instance can be built in one
 * chained expression, and equality and hashing use all five fields.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.google.common.base.MoreObjects;

import java.util.Objects;

public class VWInstance {
    private Integer label;

    private Double weight;

    private String text;

    private Integer begin;

    private Integer end;

    public Integer getLabel() {
        return label;
    }

    public VWInstance setLabel(Integer label) {
        this.label = label;
        return this;
    }

    public Double getWeight() {
        return weight;
    }

    public VWInstance setWeight(Double weight) {
        this.weight = weight;
        return this;
    }

    public String getText() {
        return text;
    }

    public VWInstance setText(String text) {
        this.text = text;
        return this;
    }

    public Integer getBegin() {
        return begin;
    }

    public VWInstance setBegin(Integer begin) {
        this.begin = begin;
        return this;
    }

    public Integer getEnd() {
        return end;
    }

    public VWInstance setEnd(Integer end) {
        this.end = end;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means an instance never equals an instance of a subclass, even
        // with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        VWInstance that = (VWInstance) o;
        // Objects.equals makes two null fields compare equal, and hashCode covers the same fields
        // so equal instances hash alike.
        return Objects.equals(label, that.label) &&
                Objects.equals(weight, that.weight) &&
                Objects.equals(text, that.text) &&
                Objects.equals(begin, that.begin) &&
                Objects.equals(end, that.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, weight, text, begin, end);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(VWInstance.class)
                .add("label", label)
                .add("weight", weight)
                .add("text", text)
                .add("begin", begin)
                .add("end", end)
                .toString();
    }
}
