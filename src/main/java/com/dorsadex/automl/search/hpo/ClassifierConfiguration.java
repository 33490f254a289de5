/*
 * Pairs an ML config with its training argument list; the estimate task serializes it to JSON as
 * the configuration text of a statistics row. Equality and hash use both fields.
 */
package com.dorsadex.automl.search.hpo;

import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;

import java.util.List;
import java.util.Objects;

public class ClassifierConfiguration {

  private final IMlConfig mlConfig;
  private final List<String> algorithmParameter;

  public ClassifierConfiguration(final IMlConfig mlConfig,
      final List<String> algorithmParameter) {
    this.mlConfig = mlConfig;
    // The list is stored as passed, so later changes to the caller's list show through in equals
    // and hashCode.
    this.algorithmParameter = algorithmParameter;
  }

  public IMlConfig getMlConfig() {
    return mlConfig;
  }

  public List<String> getAlgorithmParameter() {
    return algorithmParameter;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ClassifierConfiguration)) {
      return false;
    }
    final ClassifierConfiguration that = (ClassifierConfiguration) o;
    return Objects.equals(mlConfig, that.mlConfig) &&
        Objects.equals(algorithmParameter, that.algorithmParameter);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mlConfig, algorithmParameter);
  }
}
