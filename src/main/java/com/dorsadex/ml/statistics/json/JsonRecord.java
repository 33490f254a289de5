/*
 * Mutable holder for one token's data, with a getter and setter per field: extracted and gold
 * class labels, two scores, a feature string, and the raw and normalized token.
 */
package com.dorsadex.ml.statistics.json;

public class JsonRecord {

    private String extractedClass;
    private String goldClass;
    /**
     * Boxed Doubles, so an unset score stays null rather than zero, and unboxing it without a null
     * check throws NullPointerException.
     */
    private Double score;
    private Double sentenceScore;
    private String features;
    private String token;
    private String normalizedToken;

    public String getExtractedClass() {
        return extractedClass;
    }

    public void setExtractedClass(String extractedClass) {
        this.extractedClass = extractedClass;
    }

    public String getGoldClass() {
        return goldClass;
    }

    public void setGoldClass(String goldClass) {
        this.goldClass = goldClass;
    }

    public Double getScore() {
        return score;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public Double getSentenceScore() {
        return sentenceScore;
    }

    public void setSentenceScore(Double sentenceScore) {
        this.sentenceScore = sentenceScore;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNormalizedToken() {
        return normalizedToken;
    }

    public void setNormalizedToken(String normalizedToken) {
        this.normalizedToken = normalizedToken;
    }
}
