/*
 * Runs the extractor on each annotation of the requested type that lies inside the given
 * annotation. The covered annotations are numbered from zero in the order selectCovered returns
 * them.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Extracts features from all annotations of a particular type covered by the focus annotation.
 */
public class Covered extends BaseContext {

    public Covered() {
        super("C");
    }

    @Override
    public <SEARCH_T extends Annotation> List<Feature> extract(Document document, Annotation annotation,
                                                               Class<SEARCH_T> annotationClass, BaseFeatureExtractor<SEARCH_T>
                                                                       extractor, Annotation focus) throws
            FeatureExtractorException {
        final List<Feature> result = new ArrayList<>();
        // index counts covered annotations, not features, so all features taken from one covered
        // annotation share one index.
        int index = 0;

        for (SEARCH_T covered : document.selectCovered(annotationClass, annotation)) {
            for (Feature feature : extractor.extract(document, covered)) {
                // The context part joins "C" with the requested class's simple name, for example
                // "C" and "Token"; the index and the feature name follow.
                result.add(new ContextFeature(Feature.createName(getName(), annotationClass.getSimpleName()), index, feature));
            }
            index++;
        }

        return result;
    }
}
