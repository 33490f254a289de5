/*
 * Defines a classification label element with a name and a BigDecimal score, built through a
 * chainable descriptor whose score starts at zero.
 */
package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.math.BigDecimal;

/**
 * {@link ClassificationDocument} {@link Label} element.
 */
@Api
@Experimental
public interface Label extends Element {

    /**
     * @return name of the {@link Label}
     */
    String getName();

    /**
     * @return score of the {@link Label}
     */
    BigDecimal getScore();

    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor extends ElementDescriptor<Label, Descriptor> {

        private String name;
        /**
         * Zero default keeps the score non-null when no setter is called.
         */
        private BigDecimal score = BigDecimal.ZERO;

        private Descriptor() {}

        public String getName() {
            return name;
        }

        public Descriptor setName(String name) {
            this.name = name;
            return this;
        }

        public BigDecimal getScore() {
            return score;
        }

        public Descriptor setScore(BigDecimal score) {
            this.score = score;
            return this;
        }

        /**
         * Converts through new BigDecimal(double), which keeps the exact binary expansion, so 0.5
         * stays 0.5 but 0.1 gains many digits; a null Double throws on unboxing.
         */
        public Descriptor setScore(Double score) {
            this.score = new BigDecimal(score);
            return this;
        }
    }
}
