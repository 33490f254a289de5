/*
 * Declares the sub-model result element and its fluent descriptor, which can only be obtained
 * through descriptor() because its constructor is private.
 */
package com.dorsadex.nlp.automl.chunking;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

/**
 * A field value that one sub-model of an ensemble extracted.
 */
public interface SubModelIeResult extends Element {

    String getSubModel();

    String getName();

    String getValue();

    double getScore();

    static Descriptor descriptor() {
        return new Descriptor();
    }

    /**
     * Setters return the descriptor, so calls chain, as in
     * descriptor().setSubModel(m).setName(n).setValue(v).setScore(s).
     */
    class Descriptor extends ElementDescriptor<SubModelIeResult, Descriptor> {
        private String subModel;
        private String name;
        private String value;
        /**
         * A primitive field, so an unset score reads as 0.0, while unset text fields stay null.
         */
        private double score;

        private Descriptor() {
        }

        public String getSubModel() {
            return subModel;
        }

        public Descriptor setSubModel(String subModel) {
            this.subModel = subModel;
            return this;
        }

        public String getName() {
            return name;
        }

        public Descriptor setName(String name) {
            this.name = name;
            return this;
        }

        public String getValue() {
            return value;
        }

        public Descriptor setValue(String value) {
            this.value = value;
            return this;
        }

        public double getScore() {
            return score;
        }

        public Descriptor setScore(double score) {
            this.score = score;
            return this;
        }
    }
}
