/*
 * Feature subtype carrying an extractor code, which is serialized under the JSON key "e" beside
 * the name and value. convertFeatures tags each plain feature with the code as text, e.g. 7
 * becomes "7", and passes TransformableFeature instances through unchanged and untagged. The
 * one-argument constructor copies only the name and value and leaves the code null.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.cleartk.ml.Feature;
import org.cleartk.ml.feature.transform.TransformableFeature;

public class UnifiedFeature extends Feature {

    @SerializedName("e")
    private String extractorCode;

    public UnifiedFeature(Feature f) {
        super(f.getName(), f.getValue());
    }

    public UnifiedFeature(Feature f, String extractorCode) {
        this(f);
        this.extractorCode = extractorCode;
    }

    public static List<Feature> convertFeatures(int extractorCode, Collection<Feature> features) {
        return features.stream().map(
                f -> f instanceof TransformableFeature ? f : new UnifiedFeature(f, String.valueOf(extractorCode))
        ).collect(Collectors.toList());
    }

    public String getExtractorCode() {
        return extractorCode;
    }
}
