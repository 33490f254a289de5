/*
 * Shared extraction for position-based contexts. A subclass's select supplies neighbouring
 * annotations in slot order. extract maps each slot index from begin up to end, exclusive, either
 * to the extractor's features or to one out-of-bounds placeholder. begin and end come from
 * PositionContext.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Implements common logic for {@link Following} and {@link Preceding} Context processors.
 */
public abstract class LeftToRightContext extends PositionContext {

    public LeftToRightContext(String name, int begin, int end) {
        super(name, begin, end);
    }

    public LeftToRightContext(String name, int begin, int end, Class<? extends Annotation> boundClass) {
        super(name, begin, end, boundClass);
    }

    @Override
    public <SEARCH_T extends Annotation> List<Feature> extract(Document document, Annotation annotation,
                                                               Class<SEARCH_T> annotationClass,
                                                               BaseFeatureExtractor<SEARCH_T> extractor,
                                                               Annotation focus) throws FeatureExtractorException {

        String extractorName = extractor.getName();
        // Asks for end annotations, enough to reach slot end - 1; fewer may come back.
        List<SEARCH_T> selected = select(document, annotation, annotationClass, end);

        Iterator<SEARCH_T> it;

        int oobIndex;

        // If fewer than begin annotations were found, no slot can be filled, and placeholder
        // numbering starts past the shortfall. For example, begin 3 with one annotation gives
        // oobIndex 3, so the first empty slot reads "OOB3".
        if (begin <= selected.size()) {
            oobIndex = 1;
            // Drops the entries before begin so the iterator starts at slot begin.
            selected = selected.subList(begin, selected.size());
            it = selected.iterator();
        } else {
            oobIndex = begin - selected.size() + 1;
            it = new ArrayList<SEARCH_T>().iterator();
        }

        List<Feature> result = new ArrayList<>();

        // j is the slot index; i is the placeholder number, raised only when a slot gets a
        // placeholder.
        for (int j = begin, i = oobIndex; j < end; j++) {
            SEARCH_T slotAnnotation = null;

            if (it.hasNext()) {
                slotAnnotation = it.next();
            }

            // A slot outside the focus annotation gets a placeholder just like a missing one; with
            // a null focus every found annotation is used.
            if (slotAnnotation == null || !contains(focus, slotAnnotation)) {
                result.add(new ContextFeature(getName(), j, i, extractorName));
                i += 1;
            } else {
                for (Feature feature : extractor.extract(document, slotAnnotation)) {
                    result.add(new ContextFeature(getName(), j, feature));
                }
            }
        }

        return result;
    }
}
