/*
 * Builds one "LCNorm" feature from a token's text by lower-casing it, writing every digit as 1,
 * collapsing whitespace runs and trimming, so tokens that differ only in case, digit values or
 * spacing share a value.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.util.RegexpUtils;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Simple lower case with normalization
 * <p>Transforms text to lower case. Also replaces every digit with "1"
 * and replace repeatable whitespaces with single one<p/>
 */
public class LowerCaseWithNormalizationFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "LCNorm";

    public LowerCaseWithNormalizationFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        String coveredText = focusAnnotation.getCoveredText();
        String lowerCase = coveredText.toLowerCase();
        // Runs after lower-casing and before the whitespace steps; e.g. " Room\t\t42 " becomes "
        // room\t\t11 ", then " room 11 ", then "room 11".
        String digitNormalized = RegexpUtils.replaceAll(lowerCase, "\\d", "1");
        String spacesNormalized = RegexpUtils.replaceAll(digitNormalized, "\\s+", " ");
        // The collapse leaves at most one space at each end, which trim then removes.
        String trimmed = spacesNormalized.trim();
        Feature feature = new Feature(FEATURE_NAME, trimmed);
        return Collections.singletonList(feature);
    }
}
