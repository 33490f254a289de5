/*
 * Emits feature IsPrice as "1" or "0", deciding from Utilities.isPrice applied to the focus
 * annotation's covered text. The rule for what counts as a price is in that helper.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Feature indicates whether the annotation is price
 */
public class IsPriceFE<FOCUS_T extends Annotation>  extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "IsPrice";

    public IsPriceFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        // Always returns a one-element list, so every focus annotation gets an IsPrice value, even
        // when that value is "0".
        return Collections.singletonList(new Feature(FEATURE_NAME, Utilities.isPrice(focusAnnotation.getCoveredText()) ? "1" : "0"));
    }
}
