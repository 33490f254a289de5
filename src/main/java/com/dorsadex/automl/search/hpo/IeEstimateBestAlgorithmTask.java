/*
 * Information-extraction version of the best-algorithm estimation task: it scores the classifier
 * named by the inherited algorithmName. init creates the tag-sequence processor from a configured
 * class name. createAlgorithmParamEstimator then takes that classifier from the hypermodel's
 * composite classifier and builds a Python or LIBLINEAR estimator, chosen by the ML config's
 * runtime type. Both estimators score with BIES sequence matching.
 */
package com.dorsadex.automl.search.hpo;

import com.dorsadex.automl.search.hpo.liblinear.LiblinearIeAlgorithmParamEstimator;
import com.dorsadex.automl.search.hpo.python.PythonIeAlgorithmParamEstimator;
import com.dorsadex.nlp.uima.annotator.ie.sequence.ISequenceOfTagsProcessor;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.nlp.uima.python.generic.config.GenericPythonMlConfig;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.ml.liblinear.CompositeClassifier;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;

import java.util.Map;

public class IeEstimateBestAlgorithmTask extends BaseEstimateBestAlgorithmTask {

    @Parameter("sequenceOfOutcomeProcessorClassName")
    protected String sequenceOfTagsProcessorClassName;

    private ISequenceOfTagsProcessor sequenceOfTagsProcessor;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        sequenceOfTagsProcessor = (ISequenceOfTagsProcessor) Class.forName(sequenceOfTagsProcessorClassName)
                                                                 .getConstructor()
                                                                 .newInstance();
    }

    @Override
    protected AlgorithmParamEstimator createAlgorithmParamEstimator(IMlConfig mlConfig,
                                                                    AlgorithmEstimatorConfiguration estimatorConfiguration) {
        // Uses the inherited hypermodel and algorithmName. The fixed classifier must be a
        // CompositeClassifier, or the cast throws.
        ConfigurationData configurationData = hypermodel.getFixedConfigurationData(params);
        CompositeClassifier compositeClassifier = (CompositeClassifier) configurationData.getClassifier();
        // A name that is not in the map yields null. The Python branch passes that null on, and
        // the LIBLINEAR branch does not use the selected classifier at all.
        Classifier selectedClassifier = compositeClassifier.getClassifiersMap().get(algorithmName);

        AlgorithmHpoOutcomeCalculator calculator = new BiesoSequenceMatchCalculator();

        // Branch order matters only if a config type extends both classes; GenericPythonMlConfig
        // is tested first.
        if (mlConfig instanceof GenericPythonMlConfig) {
            return new PythonIeAlgorithmParamEstimator(estimatorConfiguration,
                                                       calculator,
                                                       (BasePythonClassifier) selectedClassifier,
                                                       sequenceOfTagsProcessor);
        } else if (mlConfig instanceof LibLinearMLConfig) {
            return new LiblinearIeAlgorithmParamEstimator(estimatorConfiguration,
                                                          calculator,
                                                          sequenceOfTagsProcessor);
        }
        // Reached only when neither known config type matches.
        throw new UnsupportedOperationException(String.format("Algorithm estimator is not supported for mlConfig=%s",
                                                              mlConfig.getClass().getSimpleName()));
    }

    /**
     * Extends the generic Descriptor with this task as its type, so sequenceTagsProcessor must
     * cast the inherited parameter result back to IeDescriptor.
     */
    public static class IeDescriptor extends Descriptor<IeEstimateBestAlgorithmTask> {

        public IeDescriptor() {
            super(IeEstimateBestAlgorithmTask.class);
        }

        public IeDescriptor sequenceTagsProcessor(String sequenceTagsProcessor) {
            return (IeDescriptor) parameter("sequenceOfOutcomeProcessorClassName", sequenceTagsProcessor);
        }
    }
}
