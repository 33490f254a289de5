/*
 * Feature statistics for information extraction, tying a feature's contribution to one token
 * through its text and its begin and end positions. IeBuilder adds the token fields to the base
 * builder's fields, and the protected constructor copies both sets. getPrintRecord emits six
 * columns, and equality compares every base and token field.
 */
package com.dorsadex.vds.nlp.component.explanation.statistics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class IeFeatureStatistics extends BaseFeatureStatistics {
    private final String tokenText;
    private final int tokenBeginPosition;
    private final int tokenEndPosition;

    protected IeFeatureStatistics(IeBuilder builder) {
        super(builder);
        this.tokenBeginPosition = builder.tokenBeginPosition;
        this.tokenEndPosition = builder.tokenEndPosition;
        this.tokenText = builder.tokenText;
    }

    @Override
    public List<String> getPrintRecord() {
        // Uses the same five-decimal half-up rounding as the classification record, so weight must
        // be non-null before printing.
        BigDecimal bd = BigDecimal.valueOf(weight).setScale(5, RoundingMode.HALF_UP);
        // Both positions share one column joined by a colon, so begin 3 and end 8 print as 3:8.
        return Arrays.asList(featureName, featureExtractorId, tokenText, tokenBeginPosition + ":" + tokenEndPosition, outcome, bd.toString());
    }

    public String getTokenText() {
        return tokenText;
    }

    public int getTokenBeginPosition() {
        return tokenBeginPosition;
    }

    public int getTokenEndPosition() {
        return tokenEndPosition;
    }

    public static class IeBuilder extends Builder<IeBuilder> {
        private String tokenText;
        private int tokenBeginPosition;
        private int tokenEndPosition;

        /**
         * Token setters return IeBuilder directly, and base setters return it through the self
         * type, so either kind can come first in a chain.
         */
        public IeBuilder tokenText(String tokenText) {
            this.tokenText = tokenText;
            return this;
        }

        public IeBuilder tokenBeginPosition(int tokenBeginPosition) {
            this.tokenBeginPosition = tokenBeginPosition;
            return this;
        }

        public IeBuilder tokenEndPosition(int tokenEndPosition) {
            this.tokenEndPosition = tokenEndPosition;
            return this;
        }

        @Override
        public IeFeatureStatistics build() {
            return new IeFeatureStatistics(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IeFeatureStatistics)) return false;
        IeFeatureStatistics that = (IeFeatureStatistics) o;
        // featureValue is compared with Double.compare, so two NaN values count as equal and 0.0
        // differs from -0.0.
        return tokenBeginPosition == that.tokenBeginPosition &&
                Double.compare(that.featureValue, featureValue) == 0 &&
                Objects.equals(featureExtractorId, that.featureExtractorId) &&
                Objects.equals(featureName, that.featureName) &&
                Objects.equals(weight, that.weight) &&
                Objects.equals(outcome, that.outcome) &&
                featureNameHash == that.featureNameHash &&
                tokenEndPosition == that.tokenEndPosition &&
                Objects.equals(tokenText, that.tokenText);
    }

    @Override
    public int hashCode() {
        // Hashes only the token fields, a subset of those that equals compares, so equal objects
        // still share a hash code.
        return Objects.hash(tokenText, tokenBeginPosition, tokenEndPosition);
    }
}
