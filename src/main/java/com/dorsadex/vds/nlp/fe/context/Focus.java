/*
 * Applies the extractor to the given annotation alone and prefixes each feature name with "F".
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Extracts features exclusively from the focus annotation.
 */
public class Focus extends BaseContext {
    public Focus() {
        super("F");
    }

    @Override
    public <SEARCH_T extends Annotation> List<Feature> extract(Document document, Annotation annotation, Class<SEARCH_T> annotationClass,
                                                               BaseFeatureExtractor<SEARCH_T> extractor, Annotation focus) throws FeatureExtractorException {
        // annotationClass.cast throws ClassCastException when the annotation is not of the
        // requested type, so callers must ask for its own type or a supertype.
        return extractor.extract(document, annotationClass.cast(annotation)).stream().map(f -> new ContextFeature(getName(), f)).collect(Collectors.toList());
    }

    /**
     * Reports no bound class even when setBoundClass has stored one.
     */
    @Override
    public Class<? extends Annotation> getBoundClass() {
        return null;
    }
}
