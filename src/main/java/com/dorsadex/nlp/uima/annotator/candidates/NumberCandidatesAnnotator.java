/*
 * Finds numbers with the regexp-based candidate annotator and tags every match with the candidate
 * type "number".
 */
package com.dorsadex.nlp.uima.annotator.candidates;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

public class NumberCandidatesAnnotator extends RegexpBasedCandidatesAnnotator {

    /**
     * An integer with an optional dot-decimal part, between word boundaries. "3.14" matches as a
     * whole, while "1,000" gives the two matches "1" and "000".
     */
    public static final String NUMBER_PATTERN = "\\b(\\d+(?:[.]\\d+)?)\\b";

    public static final String CANDIDATE_TYPE_NUMBER = "number";

    /**
     * Uses a caller-supplied regex with the "number" type and passes any extra parameters through.
     */
    public static AnalysisEngineDescription getDescription(String regexp, Object... otherParams)
            throws ResourceInitializationException {

        return RegexpBasedCandidatesAnnotator.getDescription(NumberCandidatesAnnotator.class, regexp,
                CANDIDATE_TYPE_NUMBER, otherParams);
    }

    /**
     * Uses NUMBER_PATTERN with no extra parameters.
     */
    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return RegexpBasedCandidatesAnnotator.getDescription(NumberCandidatesAnnotator.class, NUMBER_PATTERN,
                NumberCandidatesAnnotator.CANDIDATE_TYPE_NUMBER);
    }
}
