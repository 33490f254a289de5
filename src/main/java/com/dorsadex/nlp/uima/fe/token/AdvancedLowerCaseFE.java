/*
 * Emits, for each focus annotation, its document text lower-cased with the digits 1 to 9 turned
 * into 1. The values are computed once per document in onStart and held in a map keyed by
 * annotation. extract only reads that map, and onComplete empties it, so onStart must run for a
 * document before extract is called on that document's annotations.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.util.RegexpUtils;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * ALC - AdvancedLowerCase
 * Lower cases text of the annotation and replaces any digit from 1 to 9 with 1
 */
@Deprecated
public class AdvancedLowerCaseFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "ALC";

    private Map<FOCUS_T, String> processedAnnotationText = new HashMap<>();

    public AdvancedLowerCaseFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> focusType) {
        super.onStart(document, focusType);
        Collection<FOCUS_T> annotations = document.select(focusType);
        // computeIfAbsent computes each annotation only once, even if select returns it more than
        // once.
        annotations.forEach(a -> processedAnnotationText.computeIfAbsent(a, k -> normalizeDigitsLowerCase(document, a)));
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        // An annotation not seen in onStart, or one asked for after onComplete, gets no feature
        // rather than an error.
        if (processedAnnotationText == null || processedAnnotationText.get(annotation) == null) {
            return Collections.emptyList();
        }

        return Collections.singletonList(new Feature(getName(), processedAnnotationText.get(annotation)));
    }

    private static String normalizeDigitsLowerCase(Document document, Annotation annotation) {
        String text = FeatureExtractorsUtils.getTrimmedTextByIndexes(document.getText(), annotation.getBegin(), annotation.getEnd());
        if (text.isEmpty()) {
            return text;
        }
        // Zero is left as it is, so "Q3-2019" becomes "q1-1011".
        return RegexpUtils.replaceAll(text.toLowerCase(), "[1-9]", "1");
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // Clearing keeps one document's annotations from carrying over into the next.
        processedAnnotationText.clear();
    }
}
