/*
 * Reports the smallest and largest token counts among middle-type annotations inside the
 * search-type annotation that encloses the focus. The search scope is the whole document or the
 * first covering annotation from the shared cache. Each middle annotation inside it is measured by
 * its covered Token annotations, and the two extremes become two integer features.
 */
package com.dorsadex.nlp.uima.fe;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

public class MinMaxNumberOfTokensInAnnotationX<FOCUS_T extends Annotation, MIDDLE_T extends Annotation,
        SEARCH_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

    private Class<FOCUS_T> focusClass;
    private Class<MIDDLE_T> middleClass;
    private Class<SEARCH_T> searchClass;

    public MinMaxNumberOfTokensInAnnotationX(Class<FOCUS_T> focusClass, Class<MIDDLE_T> middleClass, Class<SEARCH_T> searchClass) {
        super("CountAnnotationXInAnnotationY" + "-" + searchClass.getSimpleName());
        this.focusClass = focusClass;
        this.middleClass = middleClass;
        this.searchClass = searchClass;
    }

    @Override
    public List<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
        final Annotation annotation;
        // True when searchClass is DocumentAnnotation or a supertype, in which case the whole
        // document is scanned.
        if (searchClass.isAssignableFrom(DocumentAnnotation.class)) {
            annotation = document.getDocumentAnnotaion();
        } else {
            annotation = Iterables.getFirst(cache.getCoveringAnnotations(document, searchClass, focus), null);
        }
        // No enclosing annotation means no features.
        if (annotation == null) {
            return Collections.emptyList();
        }

        final List<MIDDLE_T> middleAnnotations = JCasUtil.selectCovered(middleClass, annotation);
        // The minimum starts at 100000, a sentinel above the counts it tracks, and the maximum
        // starts at 0.
        Integer minTokenNumber = 100000;
        Integer maxTokenNumber = 0;

        for (MIDDLE_T middleAnnotation : middleAnnotations) {
            // For lines holding 3, 0 and 5 tokens, the minimum becomes 0 and the maximum 5.
            final Integer size = JCasUtil.selectCovered(Token.class, middleAnnotation).size();
            if (size > maxTokenNumber) {
                maxTokenNumber = size;
            }
            if (size < minTokenNumber) {
                minTokenNumber = size;
            }
        }
        // untouched start values mean no middle annotation contained tokens
        if (Objects.equals(minTokenNumber, 100000) || Objects.equals(maxTokenNumber, 0)) {
            return Collections.emptyList();
        }
        final List<Feature> features = new ArrayList<>();
        // Names end in "-min" and "-max", for example
        // "CountAnnotationXInAnnotationY-BlockAnnotation-min".
        features.add(new Feature(getName() + "-min", minTokenNumber));
        features.add(new Feature(getName() + "-max", maxTokenNumber));
        return features;
    }
}
