package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * {@link NamedEntity Named Entity} element.
 */
@Api
@Experimental
public interface NamedEntity extends Element {

    /**
     * @return type of the named entity
     */
    String getType();

    /**
     * Returns score of the {@link Element}.
     *
     * @return score of the element
     */
    double getScore();

    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor  extends ElementDescriptor<NamedEntity, Descriptor> {

        /**
         * Backs getType and setType; score defaults to 0.0 when never set.
         */
        private String mentionType;
        private double score;

        private Descriptor() {

        }

        public String getType() {
            return mentionType;
        }

        public Descriptor setType(String mentionType) {
            this.mentionType = mentionType;
            return this;
        }

        public double getScore() {
            return score;
        }

        /**
         * No range check: NaN, negative and large values are all stored as given.
         */
        public Descriptor setScore(double score) {
            this.score = score;
            return this;
        }
    }
}
