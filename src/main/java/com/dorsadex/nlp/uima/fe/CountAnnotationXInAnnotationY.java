/*
 * Counts how many annotations of one type sit inside the search-type annotation that encloses the
 * focus, and emits that count as one integer feature. The search annotation is either the whole
 * document or the first covering annotation from the shared cache.
 */
package com.dorsadex.nlp.uima.fe;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.cleartk.ml.Feature;

public class CountAnnotationXInAnnotationY<FOCUS_T extends Annotation, MIDDLE_T extends Annotation,
        SEARCH_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

    private Class<FOCUS_T> focusClass;
    private Class<MIDDLE_T> middleClass;
    private Class<SEARCH_T> searchClass;

    public CountAnnotationXInAnnotationY(Class<FOCUS_T> focusClass, Class<MIDDLE_T> middleClass, Class<SEARCH_T> searchClass) {
        // The name depends only on the search class, e.g.
        // "CountAnnotationXInAnnotationY-BlockAnnotation".
        super("CountAnnotationXInAnnotationY" + "-" + searchClass.getSimpleName());
        this.focusClass = focusClass;
        this.middleClass = middleClass;
        this.searchClass = searchClass;
    }

    @Override
    public List<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
        final Annotation annotation;
        // This holds when searchClass is DocumentAnnotation or one of its supertypes such as
        // Annotation; the document-wide annotation then becomes the search scope.
        if (searchClass.isAssignableFrom(DocumentAnnotation.class)) {
            annotation = document.getDocumentAnnotaion();
        } else {
            // When several annotations enclose the focus, only the first is used.
            annotation = Iterables.getFirst(cache.getCoveringAnnotations(document, searchClass, focus), null);
        }
        if (annotation == null) {
            // No enclosing annotation gives no feature rather than a zero count.
            return Collections.emptyList();
        }

        final List<MIDDLE_T> middleAnnotations = JCasUtil.selectCovered(middleClass, annotation);
        // For a token inside a block holding four lines, with middleClass LineAnnotation, the
        // value is 4.
        return Collections.singletonList(new Feature(getName(), middleAnnotations.size()));

    }
}
