/*
 * Applies signed log scaling to features listed as continuous and passes all others through. The
 * continuous feature-name hashes are read once from a file at construction. normalizeValue checks
 * each hash against that set.
 */
package com.dorsadex.nlp.uima.python.vowpal;

import com.dorsadex.automl.util.ContinuousFeaturesReader;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;

public class VowpalLogNormWabbitFeatureEncoder extends VowpalWabbitFeatureEncoder {

  private final Set<Long> continuousFeatureNameHashes;

  public VowpalLogNormWabbitFeatureEncoder(Path logNormFile) {
    continuousFeatureNameHashes = new ContinuousFeaturesReader(logNormFile).read();
  }

  /**
   * Apply signed log normalization for continuous features. Returns original values for
   * other features.
   * @param featureHash feature name hash
   * @param value feature value
   * @return normalized or original value depending on feature type
   */
  @Override
  public double normalizeValue(long featureHash, double value) {
    if (continuousFeatureNameHashes.contains(featureHash)) {
      return signedLog(value);
    }
    return value;
  }

  private static double signedLog(double value) {
    // sign(v)*ln(1+|v|) keeps the sign, maps 0 to 0 and compresses large magnitudes; v = -1 gives
    // -ln 2, about -0.6931472 after rounding.
    double logValue = Math.signum(value) * Math.log(1 + Math.abs(value));
    // Rounds to seven decimal places, half up, working from BigDecimal.valueOf's decimal form of
    // the double.
    return BigDecimal.valueOf(logValue).setScale(7, RoundingMode.HALF_UP).doubleValue();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof VowpalLogNormWabbitFeatureEncoder)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    VowpalLogNormWabbitFeatureEncoder that = (VowpalLogNormWabbitFeatureEncoder) o;
    // Equal only when the superclass check passes and both continuous-feature hash sets hold the
    // same elements; hashCode combines the same two parts.
    return Objects.equals(continuousFeatureNameHashes, that.continuousFeatureNameHashes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), continuousFeatureNameHashes);
  }
}
