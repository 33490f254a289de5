/*
 * Decodes the Python classifier's per-instance score maps as one sequence through an injected tag
 * processor. It then passes the resulting outcome names to
 * BiesoChunkingUtils.keepOnlyValidOutcomes and returns that list.
 */
package com.dorsadex.automl.search.hpo.python;

import com.dorsadex.automl.search.hpo.AlgorithmEstimatorConfiguration;
import com.dorsadex.automl.search.hpo.AlgorithmHpoOutcomeCalculator;
import com.dorsadex.nlp.automl.chunking.BiesoChunkingUtils;
import com.dorsadex.nlp.uima.annotator.ie.sequence.Outcome;
import com.dorsadex.nlp.uima.annotator.ie.sequence.ISequenceOfTagsProcessor;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PythonIeAlgorithmParamEstimator extends PythonAlgorithmParamEstimator {

    /**
     * Supplied at construction; the same processor instance handles every filterOutcomes call on
     * this estimator.
     */
    private ISequenceOfTagsProcessor sequenceOfTagsProcessor;

    public PythonIeAlgorithmParamEstimator(AlgorithmEstimatorConfiguration estimatorConfiguration,
                                           AlgorithmHpoOutcomeCalculator calculator,
                                           BasePythonClassifier classifier,
                                           ISequenceOfTagsProcessor sequenceOfTagsProcessor) {
        super(estimatorConfiguration, calculator, classifier);
        this.sequenceOfTagsProcessor = sequenceOfTagsProcessor;
    }


    @Override
    protected List<String> filterOutcomes(List<Map<String, Double>> experimentToClassScores) {

        // The processor receives the full list, not one map per instance, and only each returned
        // Outcome's name is kept, in the processor's order.
        List<String> actualOutcomes = sequenceOfTagsProcessor.process(experimentToClassScores).stream()
                .map(Outcome::getName)
                .collect(Collectors.toList());

        return BiesoChunkingUtils.keepOnlyValidOutcomes(actualOutcomes);
    }
}
