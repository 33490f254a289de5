/*
 * Builds the estimator for one named algorithm. It takes the classifier registered under
 * algorithmName from the hypermodel's composite classifier, then chooses the Python or LibLinear
 * estimator by config type. Other types throw.
 */
package com.dorsadex.automl.search.hpo;

import com.dorsadex.automl.search.hpo.liblinear.LiblinearClassificationAlgorithmParamEstimator;
import com.dorsadex.automl.search.hpo.python.PythonClassificationAlgorithmParamEstimator;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.nlp.uima.python.generic.config.GenericPythonMlConfig;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.ml.liblinear.CompositeClassifier;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;

public class ClassificationEstimateBestAlgorithmTask extends BaseEstimateBestAlgorithmTask {

  @Override
  protected AlgorithmParamEstimator createAlgorithmParamEstimator(final IMlConfig mlConfig,
      final AlgorithmEstimatorConfiguration estimatorConfiguration) {
    // Uses the hypermodel loaded in init, so this runs only after init.
    ConfigurationData configurationData = hypermodel.getFixedConfigurationData(params);
    // The fixed classifier must be a CompositeClassifier; if no entry matches algorithmName, get
    // returns null and that null is what the Python branch receives.
    Classifier selectedClassifier = ((CompositeClassifier) configurationData.getClassifier())
        .getClassifiersMap().get(this.algorithmName);

    // A new calculator per estimator keeps its accumulated counts from mixing with other runs.
    AlgorithmHpoOutcomeCalculator calculator = new OutcomeWeightedMatchCalculator();

    if (mlConfig instanceof GenericPythonMlConfig) {
      return new PythonClassificationAlgorithmParamEstimator(
          estimatorConfiguration, calculator, (BasePythonClassifier) selectedClassifier);
    } else if (mlConfig instanceof LibLinearMLConfig) {
      return new LiblinearClassificationAlgorithmParamEstimator(estimatorConfiguration,
          calculator);
    } else {
      throw new UnsupportedOperationException(
          String.format("Algorithm estimator is not supported for mlConfig=%s",
              mlConfig.getClass().getSimpleName()));
    }
  }

  public static class ClassificationDescriptor extends
      Descriptor<ClassificationEstimateBestAlgorithmTask> {

    public ClassificationDescriptor() {
      super(ClassificationEstimateBestAlgorithmTask.class);
    }
  }
}
