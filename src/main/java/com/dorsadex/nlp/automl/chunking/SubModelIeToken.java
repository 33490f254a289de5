/*
 * Declares the sub-model token element and its fluent descriptor, which can only be obtained
 * through descriptor() because its constructor is private.
 */
package com.dorsadex.nlp.automl.chunking;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

/**
 * The outcome one sub-model of an ensemble gave a token.
 */
public interface SubModelIeToken extends Element {

    String getSubModel();

    String getName();

    double getScore();

    static Descriptor descriptor() {
        return new Descriptor();
    }

    /**
     * Setters return the descriptor, so calls chain, as in
     * descriptor().setSubModel(m).setName(n).setScore(s).
     */
    class Descriptor extends ElementDescriptor<SubModelIeToken, Descriptor> {
        private String subModel;
        private String name;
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

        public double getScore() {
            return score;
        }

        public Descriptor setScore(double score) {
            this.score = score;
            return this;
        }
    }
}
