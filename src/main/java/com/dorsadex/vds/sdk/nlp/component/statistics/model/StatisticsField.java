/*
 * Immutable holder of one gold or extracted field's name, value, covered text and score, filled
 * through the nested Builder, whose setters each return the builder for chaining and whose build
 * copies the four values into a new instance. Name, value and text stay null when not set.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics.model;

import java.math.BigDecimal;

/**
 * A gold or extracted field as seen by the statistics: name, value, covered text and score.
 */
public class StatisticsField {

    private final String name;
    private final String value;
    private final String text;
    private final BigDecimal score;

    private StatisticsField(Builder builder) {
        this.name = builder.name;
        this.value = builder.value;
        this.text = builder.text;
        this.score = builder.score;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public BigDecimal getScore() {
        return score;
    }

    public static class Builder {
        private String name;
        private String value;
        private String text;
        /**
         * A field built without a score reports zero rather than null, so a printer reading
         * getScore gets a number unless score(null) was called explicitly.
         */
        private BigDecimal score = BigDecimal.ZERO;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder score(BigDecimal score) {
            this.score = score;
            return this;
        }

        public StatisticsField build() {
            return new StatisticsField(this);
        }
    }
}
