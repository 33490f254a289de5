/*
 * Abstract base that holds the evaluation, scoring and rebalancing flags of an IMlConfig and
 * answers their getters, leaving the feature writer, classify processor and feature converter to
 * subclasses. Setters assign the fields directly, with no validation and no required call order.
 * Out of the box it is single-value based, evaluates by value, is case sensitive, includes
 * punctuation prefix and suffix, skips score normalization and has no resample configuration.
 * equals, hashCode and toString all cover the same six fields.
 */
package com.dorsadex.nlp.uima.api.wrapper;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;

import java.util.Objects;

public abstract class BaseMlConfig implements IMlConfig {

  protected boolean singleValueBased = true;

  /**
   * Null means no rebalancing, and any non-null value makes isRebalancingNeeded return true.
   */
  protected ResampleConfiguration resampleConfiguration;

  protected boolean normalizeScore = false;

  protected boolean isValueBasedEvaluation = true;

  protected boolean isCaseSensitive = true;

  protected boolean isPuncCharPrefixSuffixIncluded = true;

  @Override
  public boolean isRebalancingNeeded() {
    if (resampleConfiguration != null)
      return true;
    else
      return false;
  }

  public void setResampleConfiguration(
      ResampleConfiguration resampleConfiguration) {
    this.resampleConfiguration = resampleConfiguration;
  }

  public ResampleConfiguration getResampleConfiguration() {
    return resampleConfiguration;
  }

  @Override
  public boolean isNormalizeScore() {
    return normalizeScore;
  }

  public void setNormalizeScore(boolean normalizeScore) {
    this.normalizeScore = normalizeScore;
  }

  public void setSingleValueBased(boolean singleValueBased) {
    this.singleValueBased = singleValueBased;
  }

  @Override
  public boolean isSingleValueBased() {
    return this.singleValueBased;
  }

  /**
   * This overload also resets case sensitivity and punctuation prefix/suffix inclusion to true,
   * which undoes an earlier three-argument call; e.g. setIsValueBasedEvaluation(true, false,
   * false) followed by setIsValueBasedEvaluation(false) leaves isCaseSensitive() true.
   */
  public void setIsValueBasedEvaluation(boolean isValueBasedEvaluation){
    this.isValueBasedEvaluation = isValueBasedEvaluation;
    this.isCaseSensitive = true;
    this.isPuncCharPrefixSuffixIncluded = true;
  }

  public void setIsValueBasedEvaluation(boolean isValueBasedEvaluation, boolean isCaseSensitive, boolean isPuncCharPrefixSuffixIncluded){
    this.isValueBasedEvaluation = isValueBasedEvaluation;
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
    if (this == o) return true;
    // Because getClass is compared, two different subclasses with identical flags are never equal,
    // and fields that a subclass adds are not compared here.
    if (o == null || getClass() != o.getClass()) return false;
    BaseMlConfig that = (BaseMlConfig) o;
    return Objects.equals(singleValueBased, that.singleValueBased) &&
        Objects.equals(normalizeScore, that.normalizeScore) &&
        Objects.equals(isValueBasedEvaluation, that.isValueBasedEvaluation) &&
        Objects.equals(isCaseSensitive, that.isCaseSensitive) &&
        Objects.equals(isPuncCharPrefixSuffixIncluded, that.isPuncCharPrefixSuffixIncluded) &&
        Objects.equals(resampleConfiguration, that.resampleConfiguration);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal configs get equal hashes.
    return Objects.hash(singleValueBased, resampleConfiguration, normalizeScore, isValueBasedEvaluation, isCaseSensitive, isPuncCharPrefixSuffixIncluded);
  }

  @Override
  public String toString() {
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
