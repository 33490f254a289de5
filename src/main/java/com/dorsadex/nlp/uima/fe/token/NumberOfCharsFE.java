/*
 * Measures a token's length in characters after trimming, returned as an integer feature "NoC" for
 * the ClearTK path and as an SDK feature for an Element.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Number of chars
 * <p>Computes the number of chars within token or sequences of the tokens</p>
 */
@FeatureName(NumberOfCharsFE.FEATURE_NAME)
public class NumberOfCharsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {
    public static final String FEATURE_NAME = "NoC";

    public NumberOfCharsFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        String coveredText = focusAnnotation.getCoveredText();
        String trimmed = coveredText.trim();
        // Leading and trailing whitespace is excluded but inner spaces count: "  ab c\n" gives 4,
        // and all-whitespace text gives 0.
        int length = trimmed.length();
        Feature feature = new Feature(getName(), length);
        return Collections.singletonList(feature);
    }

    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        // Unlike the LowerCaseFE SDK form, the name stays fixed and the count is the value,
        // computed from the Element's text the same way.
        return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(FEATURE_NAME, element.getText().trim().length()));
    }
}
