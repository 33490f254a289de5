/*
 * Builds one synthetic annotation spanning a window of annotations that follow the current one,
 * then runs the wrapped extractor on that span. The window is given by begin and end positions in
 * the list returned by the document's following-selection, with begin defaulting to 0. Each
 * produced feature is renamed with the context name and both bounds, so windows of different sizes
 * yield distinct feature names. When the window is empty no features are produced.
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
 * Collects and re-calculates feature for all annotations of type, that goes after original annotation.
 */
@SuppressWarnings("WeakerAccess")
public class FollowingConcatenate extends BaseContext {

    private final int begin;
    private final int end;

    public FollowingConcatenate(int end) {
        this("FLCN", 0, end);
    }

    public FollowingConcatenate(int begin, int end) {
        this("FLCN", begin, end);
    }

    public FollowingConcatenate(String name, int begin, int end) {
        super(name);
        this.begin = begin;
        this.end = end;
    }

    public FollowingConcatenate(String name, int end) {
        this(name, 0, end);
    }

    @Override
    public <SEARCH_T extends Annotation> List<Feature> extract(Document document, Annotation current,
                                                               Class<SEARCH_T> annotationType, BaseFeatureExtractor<SEARCH_T> extractor, Annotation boundAnnotation) throws FeatureExtractorException {
        // A null span means no following annotations fell inside the window.
        SEARCH_T concatenated = selectFollowingConcatenate(document, annotationType, current, begin, end);
        if (concatenated == null) {
            return Collections.emptyList();
        }
        List<Feature> fl = new ArrayList<>();
        List<Feature> features = new ArrayList<>(extractor.extract(document, concatenated));
        for (Feature feature : features) {
            // For example with name FLCN, begin 0 and end 3, each feature name gains FLCN, 0 and 3
            // as extra parts.
            fl.add(new Feature(
                    Feature.createName(feature.getName(), getName(), String.valueOf(begin), String.valueOf(end)),
                    feature.getValue()));
        }
        return fl;
    }

    public static <S extends Annotation> S selectFollowingConcatenate(Document document, Class<S> annotationType, Annotation current, int begin, int end) {
        List<S> foundFollowing = document.selectFollowing(annotationType, current, end);
        int size = foundFollowing.size();
        int length = Math.min(end, size);
        // When begin is past the end of the found list it is moved to length, which makes the
        // sublist empty; for example begin 4 with only 2 found gives subList(2, 2) and a null
        // result.
        if (begin > size) {
            begin = length;
        }

        // The list is fetched again with the clipped limit and entries begin to length are kept;
        // for example end 3, begin 1 and 5 found give length 3 and keep entries 1 and 2.
        List<S> concatenatedAnnotations = document.selectFollowing(annotationType, current, length).subList(begin, length);

        S beginAnnotation = Iterables.getFirst(concatenatedAnnotations, null);
        S endAnnotation = Iterables.getLast(concatenatedAnnotations, null);

        S concatenated = null;
        if (beginAnnotation != null && endAnnotation != null) {
            // The span runs from the start of the first kept entry to the end of the last one and
            // is a plain Annotation on the document's JCas, not an instance of the requested type.
            concatenated = (S) new Annotation(document.getJCas(), beginAnnotation.getBegin(), endAnnotation.getEnd());
        }
        return concatenated;
    }

}
