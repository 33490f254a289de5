/*
 * Builds one synthetic annotation spanning a window of annotations that precede the current one,
 * then runs the wrapped extractor on that span. The window is set by begin and end over the list
 * returned by the document's preceding-selection, with begin defaulting to 0. Each produced
 * feature is renamed with the context name and both bounds so that differently sized windows
 * produce distinct names. An empty window produces no features.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Concatenates preceding annotations into one.
 */
@SuppressWarnings("WeakerAccess")
public class PrecedingConcatenate extends BaseContext {

    private final int begin;
    private final int end;

    public PrecedingConcatenate(int end) {
        this("PRCN", 0, end);
    }

    public PrecedingConcatenate(int begin, int end) {
        this("PRCN", begin, end);
    }

    public PrecedingConcatenate(String name, int begin, int end) {
        super(name);
        this.begin = begin;
        this.end = end;
    }

    public PrecedingConcatenate(String name, int end) {
        this(name, 0, end);
    }

    @Override
    public <SEARCH_T extends Annotation> List<Feature> extract(Document document, Annotation current,
                                                               Class<SEARCH_T> annotationType, BaseFeatureExtractor<SEARCH_T> extractor, Annotation boundAnnotation) throws FeatureExtractorException {
        // A null span means no preceding annotations fell inside the window.
        SEARCH_T concatenated = selectPrecedingConcatenate(document, annotationType, current, begin, end);
        if (concatenated == null) {
            return Collections.emptyList();
        }
        List<Feature> fl = new ArrayList<>();
        List<Feature> features = new ArrayList<>(extractor.extract(document, concatenated));
        for (Feature feature : features) {
            // For example with name PRCN, begin 1 and end 2, each feature name gains PRCN, 1 and 2
            // as extra parts.
            fl.add(new Feature(
                    Feature.createName(feature.getName(), getName(), String.valueOf(begin), String.valueOf(end)),
                    feature.getValue()));
        }
        return fl;
    }

    public static <S extends Annotation> S selectPrecedingConcatenate(Document document, Class<S> annotationType, Annotation current, int begin, int end) {
        List<S> foundPreceding = document.selectPreceding(annotationType, current, end);
        int size = foundPreceding.size();
        int length = Math.min(end, size);
        // When begin exceeds the number found it is set to length, so length minus begin is zero
        // and the result is null; for example begin 4 with 2 found gives subList(0, 0).
        if (begin > size) {
            begin = length;
        }
        // here is accurate concatenation of preceding annotations
        List<S> concatenatedAnnotations = document.selectPreceding(annotationType, current, length).subList(0, length - begin);

        S beginAnnotation = Iterables.getFirst(concatenatedAnnotations, null);
        S endAnnotation = Iterables.getLast(concatenatedAnnotations, null);

        S concatenated = null;
        if (beginAnnotation != null && endAnnotation != null) {
            // and here is creation of new annotation from document
            concatenated = (S) new Annotation(document.getJCas(), beginAnnotation.getBegin(), endAnnotation.getEnd());
        }
        return concatenated;
    }

}
