package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Feature indicates whether the annotation includes number in it
 */
@Deprecated
public class IsNumberIncludedFE<FOCUS_T extends Annotation>  extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "IsNumberIncluded";

    public IsNumberIncludedFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        String text = focusAnnotation.getCoveredText();
        // matches() must cover the whole text; (?s) lets "." cross line breaks, so "1\nx" gives "1".
        boolean result = text.matches("(?s).*\\d.*");
        return Collections.singletonList(new Feature(FEATURE_NAME, result ? "1" : "0"));
    }
}
