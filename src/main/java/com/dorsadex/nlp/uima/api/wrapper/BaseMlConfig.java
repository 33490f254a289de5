/*
 * BaseMlConfig is a partial IMlConfig that keeps evaluation and scoring flags and an optional
 * resample configuration in mutable fields with getters and setters. Four factory methods (the
 * rebalancer, the classify annotator, the two-argument feature converter and the classify
 * processor) throw UnsupportedOperationException, so a subclass overrides only those it supports.
 * Equality, hashing and toString are all built from the same six fields.
 */
package com.dorsadex.nlp.uima.api.wrapper;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;

import java.util.Map;
import java.util.Objects;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Left abstract because getFeatureDataWriter and the four-string getFeatureConverter from
 * IMlConfig have no body here, so every concrete subclass must supply both.
 */
public abstract class BaseMlConfig implements IMlConfig {
    /**
     * Defaults: single-value based, no score normalization, and value-based evaluation that is
     * case sensitive and includes punctuation.
     */
    protected boolean singleValueBased = true;

    /**
     * A null value leaves rebalancing off. Any non-null value makes isRebalancingNeeded return
     * true, and getRebalancer in this class still throws, so a subclass that accepts a resample
     * configuration needs to override getRebalancer.
     */
    protected ResampleConfiguration resampleConfiguration;

    /**
     * Read back through isNormalizeScore. It starts as false and changes only through
     * setNormalizeScore.
     */
    protected boolean normalizeScore = false;

    // defines how the items from expected and actual results sets should be compared
    protected boolean isValueBasedEvaluation = true;
    /**
     * The evaluation flag and these two are written together by the setIsValueBasedEvaluation
     * overloads. No setter changes either of them alone.
     */
    protected boolean isCaseSensitive = true;
    protected boolean isPuncCharPrefixSuffixIncluded = true;

    @Override
    public boolean isRebalancingNeeded() {
        // Any non-null resample configuration counts as needing rebalancing. Its contents are not
        // checked.
        if (resampleConfiguration != null)
            return true;
        return false;
    }

    /**
     * Stores the reference unchanged. Passing null turns rebalancing back off.
     */
    public void setResampleConfiguration(ResampleConfiguration resampleConfiguration) {
        this.resampleConfiguration = resampleConfiguration;
    }

    public ResampleConfiguration getResampleConfiguration() {
        return resampleConfiguration;
    }

    @Override
    public AnalysisEngineDescription getRebalancer(String ref) throws ResourceInitializationException {
        // Thrown for every ref, including null, whatever isRebalancingNeeded reports.
        throw new UnsupportedOperationException("MlConfig does not support training dat rebalancing");
    }

    @Override
    public AnalysisEngineDescription getClassifyAnnotator(String modelDirectory) throws ResourceInitializationException {
        throw new UnsupportedOperationException("MlConfig does not support a classify annotator");
    }

    @Override
    public AnalysisEngineDescription getFeatureConverter(String name, Map<String, Object> parameters) throws ResourceInitializationException {
        throw new UnsupportedOperationException("MlConfig does not support a feature converter annotator");
    }

    @Override
    public AutoMLProcessor getClassifyProcessor(String modelFolder) {
        throw new UnsupportedOperationException("MlConfig does not support a classify processor");
    }

    @Override
    public boolean isNormalizeScore() {
        return normalizeScore;
    }

    public void setNormalizeScore(boolean value) {
        this.normalizeScore = value;
    }

    public void setSingleValueBased(boolean singleValueBased) {
        this.singleValueBased = singleValueBased;
    }

    @Override
    public boolean isSingleValueBased() {
        return singleValueBased;
    }

    /**
     * This overload also resets case sensitivity and punctuation inclusion to true, which discards
     * any earlier values.
     */
    public void setIsValueBasedEvaluation(boolean isValueBased) {
        this.isValueBasedEvaluation = isValueBased;
        this.isCaseSensitive = true;
        this.isPuncCharPrefixSuffixIncluded = true;
    }

    /**
     * Sets all three flags independently. Call order matters: after (true, false, false), a later
     * one-argument call with true sets case sensitivity and punctuation back to true.
     */
    public void setIsValueBasedEvaluation(boolean isValueBased, boolean isCaseSensitive, boolean isPuncCharPrefixSuffixIncluded) {
        this.isValueBasedEvaluation = isValueBased;
        this.isCaseSensitive = isCaseSensitive;
        this.isPuncCharPrefixSuffixIncluded = isPuncCharPrefixSuffixIncluded;
    }

    @Override
    public boolean isValueBasedEvaluation() {
        return isValueBasedEvaluation;
    }

    @Override
    public boolean isCaseSensitive() {
        return isCaseSensitive;
    }

    @Override
    public boolean isPuncCharPrefixSuffixIncluded() {
        return isPuncCharPrefixSuffixIncluded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only objects of exactly the same runtime class can be equal. Fields added in subclasses
        // are not compared here.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BaseMlConfig that = (BaseMlConfig) o;
        // The boolean fields are boxed for Objects.equals, which here compares values. The
        // resample configurations are compared with their own equals, and two nulls count as
        // equal.
        return Objects.equals(singleValueBased, that.singleValueBased) &&
                Objects.equals(normalizeScore, that.normalizeScore) &&
                Objects.equals(isValueBasedEvaluation, that.isValueBasedEvaluation) &&
                Objects.equals(isCaseSensitive, that.isCaseSensitive) &&
                Objects.equals(isPuncCharPrefixSuffixIncluded, that.isPuncCharPrefixSuffixIncluded) &&
                Objects.equals(this.resampleConfiguration, that.resampleConfiguration);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals so equal configs hash alike. A new field must be
        // added to equals, hashCode and toString together.
        return Objects.hash(singleValueBased,
                resampleConfiguration,
                normalizeScore,
                isValueBasedEvaluation,
                isCaseSensitive,
                isPuncCharPrefixSuffixIncluded);
    }

    @Override
    public String toString() {
        // The helper is given this instance, so the output starts with the runtime subclass name.
        // For example, a default instance prints as Name{singleValueBased=true,
        // resampleConfiguration=null, normalizeScore=false, ...}.
        return MoreObjects.toStringHelper(this)
                .add("singleValueBased", singleValueBased)
                .add("resampleConfiguration", resampleConfiguration)
                .add("normalizeScore", normalizeScore)
                .add("isValueBasedEvaluation", isValueBasedEvaluation)
                .add("isCaseSensitive", isCaseSensitive)
                .add("isPuncCharPrefixSuffixIncluded", isPuncCharPrefixSuffixIncluded)
                .toString();
    }
}
