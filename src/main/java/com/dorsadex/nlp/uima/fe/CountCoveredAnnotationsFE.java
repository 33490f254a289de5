/*
 * Counts annotations of a given type that lie within the focus annotation, and reports the number
 * as a single feature, either numeric or as text.
 */
package com.dorsadex.nlp.uima.fe;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Feature Extractor to count annotations covered by the focus annotation
 */
public class CountCoveredAnnotationsFE<FOCUS_T extends Annotation, SEARCH_T extends Annotation>
        extends BaseFeatureExtractor<FOCUS_T> {

    private Class<SEARCH_T> searchClass;
    /**
     * When true, the count is emitted as the string "3" rather than the integer 3.
     */
    private boolean useStringValue = false;

    public CountCoveredAnnotationsFE(Class<SEARCH_T> searchClass) {
        this(searchClass, false);
    }

    public CountCoveredAnnotationsFE(Class<SEARCH_T> searchClass, boolean useStringValue) {
        // The name is built by Feature.createName, e.g. "CNTC_Token" for Token.
        super(Feature.createName("CNTC", searchClass.getSimpleName()));
        this.searchClass = searchClass;
        this.useStringValue = useStringValue;
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        // Finding nothing still yields a feature, with count 0.
        final int count = JCasUtil.selectCovered(searchClass, annotation).size();
        return Collections.singletonList(new Feature(getName(), useStringValue ? String.valueOf(count) : count));
    }
}
