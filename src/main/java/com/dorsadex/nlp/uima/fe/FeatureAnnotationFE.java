/*
 * Copies precomputed FeatureAnnotation name and value pairs onto focus annotations that share
 * their position. At document start every FeatureAnnotation is indexed by Position. Extract looks
 * up the focus annotation's position and converts each hit to a feature, and completion clears the
 * index for the next document.
 */
package com.dorsadex.nlp.uima.fe;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.dorsadex.nlp.uima.types.FeatureAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Feature extractor to find FeatureAnnotation at the same position as the current focus annotation
 */
public class FeatureAnnotationFE<FOCUS_T extends Annotation>
        extends BaseFeatureExtractor<FOCUS_T> {

    public FeatureAnnotationFE() {
        super(FeatureAnnotationFE.class.getSimpleName());
    }

    /**
     * A HashMultimap keeps several annotations per position, stores a duplicate key-value pair
     * only once, and returns values in no fixed order.
     */
    private Multimap<Position, FeatureAnnotation> featureMap = HashMultimap.create();

    @Override
    public void onStart(Document document, Class<FOCUS_T> aClass) {
        super.onStart(document, aClass);
        Collection<FeatureAnnotation> featureAnnotations = document.select(FeatureAnnotation.class);
        for (FeatureAnnotation ann : featureAnnotations) {
            featureMap.put(Position.of(ann), ann);
        }
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        final Collection<FeatureAnnotation> featureAnnotations = featureMap
                .get(Position.of(annotation));
        if (featureAnnotations == null) {
            return Collections.emptyList();
        }
        return featureAnnotations.stream()
                .map(feature -> new
                        Feature(feature.getName(), feature.getValue()))
                .collect(Collectors.toList());
    }


    @Override
    public void onComplete() {
        // Clearing keeps one document's annotations from carrying over into the next.
        featureMap.clear();
        super.onComplete();
    }
}
