/*
 * Flags covered text that Utilities.getDigitGroupFloatCountInString finds at least one
 * digit-grouped float in: "1" when the count is above zero, "0" otherwise, with exactly one
 * feature per focus.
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

public class IsDigitGroupFloatFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    private final boolean matchToWholeString;

    public static final String FEATURE_NAME = "IsDigitGroupFloat";

    public IsDigitGroupFloatFE() {
        super(FEATURE_NAME);
        // The no-argument form passes true as matchToWholeString to the count.
        matchToWholeString = true;
    }

    public IsDigitGroupFloatFE(boolean matchToWholeString) {
        super(FEATURE_NAME);
        this.matchToWholeString = matchToWholeString;
    }

    @Override
    public Collection<Feature> extract(Document view, FOCUS_T focus) throws FeatureExtractorException {
        // The covered text is passed as is, without trimming, and the feature uses the fixed
        // FEATURE_NAME rather than getName().
        String value = focus.getCoveredText();
        return Collections.singletonList(new Feature(
                FEATURE_NAME,
                (Utilities.getDigitGroupFloatCountInString(value, matchToWholeString) > 0 ? "1" : "0")));
    }
}
