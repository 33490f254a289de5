/*
 * Marks whether an element's text parses as a Java int, in both the Element API and the legacy
 * annotation API.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;

@SuppressWarnings("serial")
@FeatureName(IsIntegerFE.FEATURE_NAME)
public class IsIntegerFE<FOCUS extends Element> extends BaseFeatureExtractor<Annotation> implements FeatureExtractor<FOCUS> {
    public static final String FEATURE_NAME = "IsInteger";

    public IsIntegerFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS focusAnnotation) {

        boolean isInteger = true;
        try {
            // Only an optional sign followed by digits parses; spaces, "1,000" or values outside
            // int range such as 3000000000 fail.
            Integer.valueOf(focusAnnotation.getText());
        } catch (NumberFormatException e) {
            isInteger = false;
        }

        // Unlike the digit-group extractors, the outcome is the feature value, not part of the
        // name.
        return Collections.singletonList(new Feature(FEATURE_NAME, isInteger ? 1 : 0));
    }

    /**
     * The legacy form over annotations: "1" when the covered text is a plain signed decimal that
     * fits in an int, otherwise "0".
     */
    @Override
    public Collection<org.cleartk.ml.Feature> extract(com.dorsadex.vds.nlp.fe.Document document, Annotation focusAnnotation) {
        boolean isInteger = true;
        try {
            // The covered text is parsed untrimmed, so surrounding whitespace gives "0".
            Integer.valueOf(focusAnnotation.getCoveredText());
        } catch (NumberFormatException e) {
            isInteger = false;
        }
        return Collections.singletonList(new org.cleartk.ml.Feature(FEATURE_NAME, isInteger ? "1" : "0"));
    }
}
