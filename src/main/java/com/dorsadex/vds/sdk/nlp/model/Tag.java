/*
 * Holds one tag as a serializable value object whose setters return the same instance for
 * chaining. equals and hashCode use all five fields, so two tags are equal only when name, text,
 * value, score and attributes all match.
 */
package com.dorsadex.vds.sdk.nlp.model;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A tag of a tagged document: its name, covered text, value, score and other attributes.
 */
public class Tag implements Serializable {

    private String name;
    private String text;
    private String value;
    private double score;
    /**
     * Starts as an empty map, so getAttributes returns a live map until setAttributes replaces it,
     * possibly with null.
     */
    private Map<String, String> attributes = new HashMap<>();

    public Tag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public Tag setText(String text) {
        this.text = text;
        return this;
    }

    public String getValue() {
        return value;
    }

    public Tag setValue(String value) {
        this.value = value;
        return this;
    }

    public double getScore() {
        return score;
    }

    public Tag setScore(double score) {
        this.score = score;
        return this;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Tag setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tag)) {
            return false;
        }
        Tag tag = (Tag) o;
        // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, in line with
        // the boxed score that hashCode uses.
        return Double.compare(tag.score, score) == 0
                && Objects.equal(name, tag.name)
                && Objects.equal(text, tag.text)
                && Objects.equal(value, tag.value)
                && Objects.equal(attributes, tag.attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, text, value, score, attributes);
    }

    @Override
    public String toString() {
        // Attributes are left out of the text, so two tags that differ only in attributes print
        // alike.
        return name + "{text='" + text + "', value='" + value + "', score=" + score + "}";
    }
}
