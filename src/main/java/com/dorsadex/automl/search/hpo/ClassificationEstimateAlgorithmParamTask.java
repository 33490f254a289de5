/*
 * Chooses an estimator by the concrete ML config type. A generic Python config gets the Python
 * estimator with the classifier from the fixed configuration data; a LibLinear config gets the
 * liblinear estimator; any other type throws. Each call builds a fresh outcome calculator.
 */
package com.dorsadex.automl.search.hpo;

import com.dorsadex.automl.search.hpo.liblinear.LiblinearClassificationAlgorithmParamEstimator;
import com.dorsadex.automl.search.hpo.python.PythonClassificationAlgorithmParamEstimator;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.nlp.uima.python.generic.config.GenericPythonMlConfig;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;

public class ClassificationEstimateAlgorithmParamTask extends EstimateAlgorithmParamTask {

  @Override
  protected AlgorithmParamEstimator createAlgorithmParamEstimator(final IMlConfig mlConfig,
      final AlgorithmEstimatorConfiguration estimatorConfiguration) throws Exception {
    AlgorithmHpoOutcomeCalculator calculator = new OutcomeWeightedMatchCalculator();
    AlgorithmParamEstimator estimator;

    if (mlConfig instanceof GenericPythonMlConfig) {
      // Throws ClassCastException if the fixed classifier is not a BasePythonClassifier.
      BasePythonClassifier pythonClassifier = (BasePythonClassifier) getFixedConfigurationData()
          .getClassifier();
      estimator = new PythonClassificationAlgorithmParamEstimator(
          estimatorConfiguration, calculator, pythonClassifier);
    } else if (mlConfig instanceof LibLinearMLConfig) {
      estimator = new LiblinearClassificationAlgorithmParamEstimator(estimatorConfiguration,
          calculator);
    } else {
      throw new UnsupportedOperationException(
          String.format("Algorithm estimator is not supported for mlConfig=%s",
              mlConfig.getClass().getSimpleName()));
    }
    return estimator;
  }

  public static class Descriptor extends EstimateAlgorithmParamTask.Descriptor {

    public Descriptor() {
      super(ClassificationEstimateAlgorithmParamTask.class);
    }
  }
}
