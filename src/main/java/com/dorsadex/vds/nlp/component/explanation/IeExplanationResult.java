/*
 * Pairs the values of one ExplanationResultsInfo with the text and begin/end positions of the
 * token it explains. The constructor copies the four info values by reference and wraps the token
 * data in a nested TokenResult. Because TokenResult has a private constructor, this class is the
 * only place tokens are made.
 */
package com.dorsadex.vds.nlp.component.explanation;

import java.util.List;
import java.util.Map;

public class IeExplanationResult {

    private final List<String> activeFeatures;

    private final String label;

    private final Map<String, Double> outputScores;

    private final Double averageRMSE;

    private final TokenResult token;

    /**
     * Several results built from the same info share its feature list and score map. Begin and end
     * are stored without a range check, and a null info throws NullPointerException.
     */
    public IeExplanationResult(ExplanationResultsInfo explanationResultsInfo, String text, int begin, int end) {
        this.activeFeatures = explanationResultsInfo.getActiveFeatures();
        this.label = explanationResultsInfo.getLabel();
        this.outputScores = explanationResultsInfo.getOutputScores();
        this.averageRMSE = explanationResultsInfo.getAverageRMSE();
        this.token = new TokenResult(text, begin, end);
    }

    public List<String> getActiveFeatures() {
        return activeFeatures;
    }

    public String getLabel() {
        return label;
    }

    public Map<String, Double> getOutputScores() {
        return outputScores;
    }

    public Double getAverageRMSE() {
        return averageRMSE;
    }

    public TokenResult getToken() {
        return token;
    }

    /**
     * Plain carrier of a token's text and its begin and end offsets, exposed read-only through
     * getters.
     */
    public static class TokenResult {

        private final String text;

        private final int begin;

        private final int end;

        private TokenResult(String text, int begin, int end) {
            this.text = text;
            this.begin = begin;
            this.end = end;
        }

        public String getText() {
            return text;
        }

        public int getBegin() {
            return begin;
        }

        public int getEnd() {
            return end;
        }
    }
}
