/*
 * Describes a detected box by its corner coordinates plus an optional score, category and string
 * attribute map. Chained setters build a box step by step, and equality covers all seven fields.
 * Unset numbers stay 0.0 and the category stays null.
 */
package com.dorsadex.vds.nlp.component;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class BoundingBox {

    // min and max coordinates of the bounding box
    private double xmin;
    private double ymin;
    private double xmax;
    private double ymax;

    private double score;

    private String category;

    /**
     * Defaults to Collections.emptyMap(), which is immutable, so callers of getAttributes must not
     * put into it unless setAttributes has installed a mutable map. Two boxes with no attributes
     * set compare equal on this field.
     */
    private Map<String, String> attributes = Collections.emptyMap();

    public BoundingBox() {
    }

    /**
     * Sets only the corners; score stays 0.0, category stays null and attributes stay the empty
     * map.
     */
    public BoundingBox(double xmin, double ymin, double xmax, double ymax) {
        this.xmin = xmin;
        this.ymin = ymin;
        this.xmax = xmax;
        this.ymax = ymax;
    }

    public double getXmin() {
        return xmin;
    }

    public double getYmin() {
        return ymin;
    }

    public double getXmax() {
        return xmax;
    }

    public double getYmax() {
        return ymax;
    }

    public double getScore() {
        return score;
    }

    public String getCategory() {
        return category;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Each setter returns this so calls can be chained, e.g. new
     * BoundingBox().setXmin(1).setScore(0.9).
     */
    public BoundingBox setXmin(double xmin) {
        this.xmin = xmin;
        return this;
    }

    public BoundingBox setYmin(double ymin) {
        this.ymin = ymin;
        return this;
    }

    public BoundingBox setXmax(double xmax) {
        this.xmax = xmax;
        return this;
    }

    public BoundingBox setYmax(double ymax) {
        this.ymax = ymax;
        return this;
    }

    public BoundingBox setScore(double score) {
        this.score = score;
        return this;
    }

    public BoundingBox setCategory(String category) {
        this.category = category;
        return this;
    }

    public BoundingBox setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BoundingBox)) return false;
        BoundingBox box = (BoundingBox) o;
        // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0,
        // matching the boxed Double hashing in hashCode below.
        return Double.compare(box.xmin, xmin) == 0 &&
                Double.compare(box.ymin, ymin) == 0 &&
                Double.compare(box.xmax, xmax) == 0 &&
                Double.compare(box.ymax, ymax) == 0 &&
                Double.compare(box.score, score) == 0 &&
                Objects.equals(category, box.category) &&
                Objects.equals(attributes, box.attributes);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal boxes get equal hash codes.
        // Changing a field through a setter changes the hash, which breaks lookups of a box
        // already stored in a hash set or map.
        return Objects.hash(xmin, ymin, xmax, ymax, score, category, attributes);
    }
}
