/*
 * Turns the focus annotation's covered text into position-tagged token features. The text is split
 * by a RegexTokenizer, and each token becomes a feature whose name holds its 1-based index and its
 * text.
 */
package com.dorsadex.nlp.uima.fe;

import com.dorsadex.nlp.uima.tokenizer.RegexTokenizer;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class AppendIndexToWordFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "IDXT_";

    public AppendIndexToWordFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        // A fresh tokenizer is built on each call.
        List<String> textArrays = Arrays.asList(new RegexTokenizer().getTokenTexts(annotation.getCoveredText()));
        return indexFeatures(textArrays);
    }

    private static List<Feature> indexFeatures(List<String> tokens) {
        final List<Feature> features = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            // Indices start at 1, so tokens "Total" and "Due" give "IDXT_1:Total" and
            // "IDXT_2:Due", each with the string value "1"; no tokens gives an empty list.
            features.add(new Feature(FEATURE_NAME + (i + 1) + ":" + tokens.get(i), "1"));
        }
        return features;
    }
}
