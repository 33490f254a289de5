package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class LowerCaseFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "LC";

    public LowerCaseFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        // Trims before lower-casing, so leading or trailing whitespace in the covered text never
        // changes the value; inner whitespace is kept as is.
        Feature feature = new Feature(FEATURE_NAME, focusAnnotation.getCoveredText().trim().toLowerCase());
        return Collections.singletonList(feature);
    }
}
