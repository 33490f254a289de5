package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.uima.cas.FSIterator;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class Intersection extends BaseContext {

    public Intersection() {
        super(ShortContextName.INTERSECTION);
    }

    @Override
    public <SEARCH_T extends Annotation> List<Feature> extract(Document document, Annotation focusAnnotation, Class<SEARCH_T> scope, BaseFeatureExtractor<SEARCH_T> extractor, Annotation scopingAnnotation) throws FeatureExtractorException {

        List<Feature> allFeatures = new ArrayList<>();
        // The index is the position among the intersected annotations. All features share one name
        // and are told apart only by this index.
        int index = 0;

        for (SEARCH_T intersected : selectIntersected(document.getJCas(), scope, focusAnnotation)) {
            List<Feature> features = new ArrayList<>(extractor.extract(document, intersected));

            for (Feature f : features) {
                allFeatures.add(new ContextFeature(Feature.createName(getName(),scope.getSimpleName()), index, f));
            }
            index ++;
        }

        return allFeatures;
    }


    /**
     * Selects all annotations of the specified type that intersect the given annotation.
     *
     * @param jcas
     *          Contains all the annotations from which to select.
     * @param type
     *          The class of annotations to select.
     * @param to
     *          The annotation to intersect with the selected annotations.
     * @return Unmodifiable list of selected annotations intersecting {@code to}.
     */
    public static <T extends Annotation> List<T> selectIntersected(JCas jcas, Class<T> type, Annotation to) {
        int begin = to.getBegin();
        int end = to.getEnd();

        List<T> result = new ArrayList<T>();
        FSIterator<T> iterator = jcas.getAnnotationIndex(type).iterator();
        iterator.moveToFirst();
        while (iterator.isValid()) {
            Annotation next = iterator.get();
            // Advancing before the check keeps the loop moving whether or not the annotation
            // matches.
            iterator.moveToNext();

            // Bounds are inclusive, so touching spans count. For example, focus [5,10] takes [0,5]
            // and [10,12]. The whole index is scanned on every call.
            if (begin <= next.getEnd() && end >= next.getBegin()) {
                result.add((T) next);
            }
        }
        return Collections.unmodifiableList(result);
    }
}
