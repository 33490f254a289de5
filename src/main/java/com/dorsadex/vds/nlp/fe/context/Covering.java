/*
 * Runs the extractor on every annotation of the requested type that covers the given annotation.
 * Those annotations are found through a cache shared by all instances. Each feature is named from
 * "CI", the requested class's simple name, the covering annotation's position and the feature's
 * own name.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Extracts features from all annotations of a particular type that cover the focus annotation.
 */
public class Covering extends BaseContext {
    /**
     * Created once from SingleCoveringAnnotationCache and shared by every Covering object.
     */
    private final static CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

    public Covering() {
        super("CI");
    }

    @Override
    public <SEARCH_T extends Annotation> List<Feature> extract(Document document, Annotation annotation, Class<SEARCH_T> annotationClass, BaseFeatureExtractor<SEARCH_T> extractor, Annotation focus) throws FeatureExtractorException {
        List<Feature> result = new ArrayList<>();

        // Copying into a list gives positional access, so each covering annotation's index follows
        // the order of the collection the cache returns.
        List<SEARCH_T> coveringAnnotations = new ArrayList<>(cache.getCoveringAnnotations(document, annotationClass, annotation));
        for (int i = 0; i < coveringAnnotations.size(); i ++) {
            final int index = i;
            List<Feature> features = extractor.extract(document, coveringAnnotations.get(i)).stream()
                    .map(f -> {
                        // A plain Feature is built here, not a ContextFeature; for example, the
                        // second covering Sentence gives a name from "CI", "Sentence", "1" and the
                        // feature's own name.
                        String name = Feature.createName(getName(), annotationClass.getSimpleName(), String.valueOf(index), f.getName());
                        return new Feature(name, f.getValue());
                    }).collect(Collectors.toList());

            result.addAll(features);
        }

        return result;
    }
}
