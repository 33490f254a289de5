/*
 * Emits one feature per focus annotation: "1" when its covered text parses as a Java int,
 * otherwise "0", with the parse failure used as the test.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Feature extractor for the simple check if a given token is an integer
 *
 */
@Deprecated
public class IsIntegerFEDeprecated<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "IsInteger";

    public IsIntegerFEDeprecated() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusTokenAnnotation) throws FeatureExtractorException {
        String token = focusTokenAnnotation.getCoveredText();
        boolean isInteger = true;
        try {
            // The text is not trimmed, so " 12" gives "0"; a leading "+" or "-" is accepted, while
            // "3000000000" exceeds the int range and also gives "0", as do an empty string and
            // "1.0".
            Integer.valueOf(token);
        }
        catch (NumberFormatException ex) {
            isInteger = false;
        }

        return Collections.singletonList(new Feature(FEATURE_NAME, isInteger ? "1" : "0"));
    }
}
