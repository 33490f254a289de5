/*
 * A mutable rectangle given by its min and max x and y coordinates, plus a detection score and a
 * category label. Each setter returns the same instance so calls can be chained. Equality and
 * hashing cover all six fields.
 */
package com.dorsadex.vds.nlp.component;

import java.util.Objects;

public class BoundingBox {

    private double xmin;
    private double ymin;
    private double xmax;
    private double ymax;

    /**
     * Neither constructor sets these, so they start as 0.0 and null until setScore and setCategory
     * are called.
     */
    private double score;
    private String category;

    public BoundingBox() {
    }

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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BoundingBox that = (BoundingBox) o;
        // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0.
        // Without it, a box holding NaN would not equal itself.
        return Double.compare(that.xmin, xmin) == 0 &&
               Double.compare(that.ymin, ymin) == 0 &&
               Double.compare(that.xmax, xmax) == 0 &&
               Double.compare(that.ymax, ymax) == 0 &&
               Double.compare(that.score, score) == 0 &&
               Objects.equals(category, that.category);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal boxes hash alike. Because
        // every field has a setter, changing a box after putting it in a hash-based collection
        // leaves it under its old hash.
        return Objects.hash(xmin, ymin, xmax, ymax, score, category);
    }
}
