/*
 * Counts the annotations of one fixed class that lie inside the context annotation and emits the
 * count as a single feature. The feature name includes that class's simple name, so extractors
 * built for different classes produce distinct features; an empty result yields no feature.
 */
package com.dorsadex.nlp.uima.fe.document;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Extracts parameter that represent total number of annotations presented in the document. For each annotation class
 * generates a separate feature such as document have as much as annotations FOCUS_T inside.
 */
public class TotalNumberOfCoveredAnnotationsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "TotalNumberOfCoveredAnnotationsInDocument";
    private Class<FOCUS_T> focusClass;

    public TotalNumberOfCoveredAnnotationsFE(Class<FOCUS_T> focusClass) {
        // The name is fixed once here, e.g. the constant combined with "Token" for Token.class.
        super(Feature.createName(FEATURE_NAME, focusClass.getSimpleName()));
        this.focusClass = focusClass;
    }

    @Override
    public List<Feature> extract(Document document, FOCUS_T contextAnnotation) throws FeatureExtractorException {
        // The context annotation is typed FOCUS_T, like the counted class, so one type parameter
        // serves both.
        List<FOCUS_T> annotations = JCasUtil.selectCovered(focusClass, contextAnnotation);
        Feature feature = null;
        if (annotations != null && !annotations.isEmpty()) {
            feature = new Feature(getName(), annotations.size());
        }
        return feature == null ? Collections.emptyList() : Collections.singletonList(feature);
    }
}
