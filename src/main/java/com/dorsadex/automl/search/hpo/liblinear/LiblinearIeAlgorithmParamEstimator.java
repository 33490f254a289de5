/*
 * Turns the liblinear score maps into tag names by handing the whole list to an injected
 * sequence-of-tags processor. It then filters those names through
 * BiesoChunkingUtils.keepOnlyValidOutcomes; unlike the classification variant, no per-map maximum
 * is taken here.
 */
package com.dorsadex.automl.search.hpo.liblinear;

import com.dorsadex.automl.search.hpo.AlgorithmEstimatorConfiguration;
import com.dorsadex.automl.search.hpo.AlgorithmHpoOutcomeCalculator;
import com.dorsadex.nlp.automl.chunking.BiesoChunkingUtils;
import com.dorsadex.nlp.uima.annotator.ie.sequence.Outcome;
import com.dorsadex.nlp.uima.annotator.ie.sequence.ISequenceOfTagsProcessor;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LiblinearIeAlgorithmParamEstimator extends LiblinearAlgorithmParamEstimator {

    /**
     * Supplied at construction and used on every filterOutcomes call. It receives the scores of
     * all instances together rather than one map at a time.
     */
    private ISequenceOfTagsProcessor sequenceOfTagsProcessor;

    public LiblinearIeAlgorithmParamEstimator(AlgorithmEstimatorConfiguration estimatorConfiguration,
                                              AlgorithmHpoOutcomeCalculator calculator,
                                              ISequenceOfTagsProcessor sequenceOfTagsProcessor) {
        super(estimatorConfiguration, calculator);
        this.sequenceOfTagsProcessor = sequenceOfTagsProcessor;
    }

    @Override
    protected List<String> filterOutcomes(List<Map<String, Double>> experimentToClassScores) {
        List<String> actualOutcomes = sequenceOfTagsProcessor.process(experimentToClassScores).stream()
                .map(Outcome::getName)
                .collect(Collectors.toList());
        // Only the name of each Outcome returned by the processor is kept, in the processor's
        // order, before the chunking filter runs.
        return BiesoChunkingUtils.keepOnlyValidOutcomes(actualOutcomes);
    }
}
