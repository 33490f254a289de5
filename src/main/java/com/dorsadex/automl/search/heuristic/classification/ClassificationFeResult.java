/*
 * Holds one feature value that a feature extractor produced for a document and class. It is a
 * mutable value object set through chainable setters, each of which returns the same instance,
 * with equality and hashing over all five fields.
 */
package com.dorsadex.automl.search.heuristic.classification;

import java.util.Objects;

public class ClassificationFeResult {
    private String featureExtractorId;
    private long featureNameHash;
    private double featureValue;
    private String className;
    private String documentId;

    public ClassificationFeResult featureExtractorId(String featureExtractorId) {
        this.featureExtractorId = featureExtractorId;
        return this;
    }

    public String getFeatureExtractorId() {
        return featureExtractorId;
    }

    public long getFeatureNameHash() {
        return featureNameHash;
    }

    public ClassificationFeResult featureNameHash(long featureNameHash) {
        this.featureNameHash = featureNameHash;
        return this;
    }

    public double getFeatureValue() {
        return featureValue;
    }

    public ClassificationFeResult featureValue(double featureValue) {
        this.featureValue = featureValue;
        return this;
    }

    public String getClassName() {
        return className;
    }

    public ClassificationFeResult className(String className) {
        this.className = className;
        return this;
    }

    public String getDocumentId() {
        return documentId;
    }

    public ClassificationFeResult documentId(String documentId) {
        this.documentId = documentId;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClassificationFeResult that = (ClassificationFeResult) o;
        // Double.compare is used rather than ==, so two NaN values count as equal while 0.0 and
        // -0.0 do not. The long hash is boxed for Objects.equals, which compares the values.
        return Double.compare(that.featureValue, featureValue) == 0 &&
                Objects.equals(featureExtractorId, that.featureExtractorId) &&
                Objects.equals(featureNameHash, that.featureNameHash) &&
                Objects.equals(className, that.className) &&
                Objects.equals(documentId, that.documentId);
    }

    @Override
    public int hashCode() {

        // Hashes the same five fields that equals compares, so equal instances get equal hash
        // codes. The fields are mutable, so changing one after the object is put in a hash set or
        // map changes its hash.
        return Objects.hash(featureExtractorId, featureNameHash, featureValue, className, documentId);
    }
}
