/*
 * Pairs one label with its score, built through the nested builder; a field not set before build
 * stays null.
 */
package com.dorsadex.vds.sdk.api.ml;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.math.BigDecimal;

/**
 * Score of one label in a {@link Prediction}.
 */
@Api
@Experimental
public class PredictionResult {

    private final String label;
    /**
     * LiblinearClassifier fills this with BigDecimal.valueOf of a decision value or probability,
     * so a double of 0.7 becomes the BigDecimal 0.7 through its decimal text.
     */
    private final BigDecimal score;

    private PredictionResult(Builder builder) {
        this.label = builder.label;
        this.score = builder.score;
    }

    public String getLabel() {
        return label;
    }

    public BigDecimal getScore() {
        return score;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String label;
        private BigDecimal score;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder score(BigDecimal score) {
            this.score = score;
            return this;
        }

        public PredictionResult build() {
            return new PredictionResult(this);
        }
    }
}
