/*
 * Information-extraction version of the parameter estimation task, which scores a combination by
 * BIES-style sequence matching. init creates the tag-sequence processor from a configured class
 * name. createAlgorithmParamEstimator then picks a Python or LIBLINEAR estimator according to the
 * runtime type of the ML config.
 */
package com.dorsadex.automl.search.hpo;

import com.dorsadex.automl.search.hpo.liblinear.LiblinearIeAlgorithmParamEstimator;
import com.dorsadex.automl.search.hpo.python.PythonIeAlgorithmParamEstimator;
import com.dorsadex.nlp.uima.annotator.ie.sequence.ISequenceOfTagsProcessor;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.nlp.uima.python.generic.config.GenericPythonMlConfig;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;

import java.util.Map;

public class IeEstimateAlgorithmParamTask extends EstimateAlgorithmParamTask {

    @Parameter("sequenceOfOutcomeProcessorClassName")
    private String sequenceBiesoTagsProcessorClassName;

    /**
     * Created once in init and shared by every estimator this task builds, so init must run before
     * execute.
     */
    private ISequenceOfTagsProcessor sequenceOfTagsProcessor;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        sequenceOfTagsProcessor = (ISequenceOfTagsProcessor) Class.forName(sequenceBiesoTagsProcessorClassName)
                                                                 .getConstructor()
                                                                 .newInstance();
    }

    @Override
    protected AlgorithmParamEstimator createAlgorithmParamEstimator(IMlConfig mlConfig,
                                                                    AlgorithmEstimatorConfiguration estimatorConfiguration) throws Exception {
        // Every branch scores with the same sequence-match calculator; only the training and
        // prediction backend changes.
        AlgorithmHpoOutcomeCalculator calculator = new BiesoSequenceMatchCalculator();
        AlgorithmParamEstimator estimator;

        if (mlConfig instanceof GenericPythonMlConfig) {
            // The Python estimator needs the classifier from the hypermodel's fixed configuration.
            // The cast fails if that classifier is not a BasePythonClassifier.
            BasePythonClassifier pythonClassifier = (BasePythonClassifier) getFixedConfigurationData().getClassifier();

            estimator = new PythonIeAlgorithmParamEstimator(estimatorConfiguration,
                                                            calculator,
                                                            pythonClassifier,
                                                            sequenceOfTagsProcessor);
        } else if (mlConfig instanceof LibLinearMLConfig) {
            // The LIBLINEAR estimator takes no classifier object from the configuration.
            estimator = new LiblinearIeAlgorithmParamEstimator(estimatorConfiguration,
                                                               calculator,
                                                               sequenceOfTagsProcessor);
        } else {
            // Any other config type throws. execute in the base class catches this and logs it, so
            // no row is written.
            throw new UnsupportedOperationException(String.format(
                    "Algorithm estimator is not supported for mlConfig=%s",
                    mlConfig.getClass().getSimpleName()));
        }
        return estimator;
    }

    /**
     * Binds the base descriptor's type parameter to this class, so sequenceTagsProcessor can be
     * chained after the inherited setters.
     */
    public static class Descriptor extends EstimateAlgorithmParamTask.Descriptor<IeEstimateAlgorithmParamTask.Descriptor> {

        public Descriptor() {
            super(IeEstimateAlgorithmParamTask.class);
        }

        public Descriptor sequenceTagsProcessor(String sequenceTagsProcessor) {
            return parameter("sequenceOfOutcomeProcessorClassName", sequenceTagsProcessor);
        }
    }
}
