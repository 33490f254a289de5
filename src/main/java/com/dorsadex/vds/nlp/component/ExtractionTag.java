/*
 * A mutable record of one extracted span with begin, end, text, tag, field type, score, tab number
 * and estimated accuracy. Code outside the class creates instances through the nested Builder,
 * whose values the private constructor copies in one step. After that, every field can be changed
 * through its setter.
 */
package com.dorsadex.vds.nlp.component;

import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;

public class ExtractionTag {

    /**
     * Plain mutable fields; the setters below change them without any range checks.
     */
    private int begin;
    private int end;
    private String text;
    private String tag;
    private FieldType fieldType;
    private double score;
    private String tabnumber;
    private double estimatedAccuracy;

    /**
     * Leaves every field at its default: zero for numbers and null for references.
     */
    private ExtractionTag() {
    }

    /**
     * Copies each builder field one to one, so later builder changes do not affect the built tag.
     */
    private ExtractionTag(Builder builder) {
        this.begin = builder.begin;
        this.end = builder.end;
        this.score = builder.score;
        this.tag = builder.tag;
        this.fieldType = builder.fieldType;
        this.text = builder.text;
        this.tabnumber = builder.tabnumber;
        this.estimatedAccuracy = builder.estimatedAccuracy;
    }

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getTabnumber() {
        return tabnumber;
    }

    public void setTabnumber(String tabnumber) {
        this.tabnumber = tabnumber;
    }

    public double getEstimatedAccuracy() {
        return estimatedAccuracy;
    }

    public void setEstimatedAccuracy(double estimatedAccuracy) {
        this.estimatedAccuracy = estimatedAccuracy;
    }

    public static final class Builder {
        /**
         * Unset builder fields stay at zero or null, and build performs no checks, so a tag may
         * have end before begin or no text.
         */
        private int begin;
        private int end;
        private String text;
        private String tag;
        private FieldType fieldType;
        private double score;
        private String tabnumber;
        private double estimatedAccuracy;

        public final Builder begin(int val) {

            begin = val;
            return this;
        }

        public final Builder end(int val) {

            end = val;
            return this;
        }

        public final Builder text(String val) {

            text = val;
            return this;
        }

        public final Builder tag(String val) {

            tag = val;
            return this;
        }

        public final Builder fieldType(FieldType val) {

            fieldType = val;
            return this;
        }

        public final Builder score(double val) {

            score = val;
            return this;
        }

        public final Builder tabnumber(String val) {

            tabnumber = val;
            return this;
        }

        public final Builder estimatedAccuracy(double estimatedAccuracy) {

            this.estimatedAccuracy = estimatedAccuracy;
            return this;
        }

        /**
         * Each call makes a new tag from the builder's current values, so one builder can produce
         * several tags.
         */
        public final ExtractionTag build() {

            return new ExtractionTag(this);
        }
    }

}
