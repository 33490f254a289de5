/*
 * Holds one tag's comparison of gold, model-extracted and post-processed values together with the
 * model and final scores, a result type and a reason. StatisticsCalculator builds it with the
 * six-argument constructor and then sets the type and reason. StatisticsPrinter reads the getters
 * to write one group of CSV columns per tag. Value equality covers all eight fields.
 */
package com.dorsadex.vds.sdk.nlp.statistics;

import com.google.common.base.MoreObjects;
import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;

import java.util.Objects;

@Api
@Experimental
public class TagStatistics {

    private String tag;
    private String goldValue;
    private String extractedValue;
    private String postProcessedValue;
    private double modelScore = 0.0;
    private double finalScore = 0.0;
    /**
     * Type and reason stay null until their setters run. StatisticsPrinter calls name() on both,
     * so they must be set before a row is printed.
     */
    private ResultType type;
    private ReasonType reason;

    /**
     * Leaves both scores at 0.0 and leaves type and reason null.
     */
    public TagStatistics(String tag, String goldValue, String extractedValue, String postProcessedValue) {
        this.tag = tag;
        this.goldValue = goldValue;
        this.extractedValue = extractedValue;
        this.postProcessedValue = postProcessedValue;
    }

    public TagStatistics(String tag, String goldValue, String extractedValue, String postProcessedValue, double modelScore, double finalScore) {
        this.tag = tag;
        this.goldValue = goldValue;
        this.extractedValue = extractedValue;
        this.postProcessedValue = postProcessedValue;
        this.modelScore = modelScore;
        this.finalScore = finalScore;
    }

    /**
     * Setters return this so calls can be chained, as in new
     * TagStatistics(...).setType(t).setReason(r).
     */
    public TagStatistics setType(ResultType type) {
        this.type = type;
        return this;
    }

    public TagStatistics setReason(ReasonType reason) {
        this.reason = reason;
        return this;
    }

    public TagStatistics setModelScore(double modelScore) {
        this.modelScore = modelScore;
        return this;
    }

    public TagStatistics setFinalScore(double finalScore) {
        this.finalScore = finalScore;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public String getGoldValue() {
        return goldValue;
    }

    public String getExtractedValue() {
        return extractedValue;
    }

    public String getPostProcessedValue() {
        return postProcessedValue;
    }

    public ResultType getType() {
        return type;
    }

    public ReasonType getReason() {
        return reason;
    }

    public double getModelScore() {
        return modelScore;
    }

    public double getFinalScore() {
        return finalScore;
    }

    /**
     * Hashes the same eight fields that equals compares, so equal instances get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(tag, goldValue, extractedValue, postProcessedValue, modelScore, finalScore, type, reason);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final TagStatistics other = (TagStatistics) obj;
        // The double scores are boxed here and compared with Double.equals, so 0.0 and -0.0 count
        // as different and NaN counts as equal to NaN.
        return Objects.equals(this.tag, other.tag)
                && Objects.equals(this.goldValue, other.goldValue)
                && Objects.equals(this.extractedValue, other.extractedValue)
                && Objects.equals(this.postProcessedValue, other.postProcessedValue)
                && Objects.equals(this.modelScore, other.modelScore)
                && Objects.equals(this.finalScore, other.finalScore)
                && Objects.equals(this.type, other.type)
                && Objects.equals(this.reason, other.reason);
    }

    /**
     * The type field is labelled "resultType" in this output.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("tag", tag)
                .add("goldValue", goldValue)
                .add("extractedValue", extractedValue)
                .add("postProcessedValue", postProcessedValue)
                .add("modelScore", modelScore)
                .add("finalScore", finalScore)
                .add("resultType", type)
                .add("reason", reason)
                .toString();
    }
}
