/*
 * Emits "1" unless some character of the trimmed covered text gets type code 'x' from
 * Utilities.getCharType, and always returns exactly one feature.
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
 * Returns 1 if the focus annotation covered text is all uppercase
 */
public class IsAllTextCapitalizedFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "ATC";

    public IsAllTextCapitalizedFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document view, FOCUS_T focus) throws FeatureExtractorException {
        boolean allCapitalized = true;

        // Trimming keeps edge whitespace out of the check. Text that is empty after trimming skips
        // the loop and yields "1".
        String value = focus.getCoveredText().trim();
        for (int i = 0; i < value.length(); i++) {
            if (Utilities.getCharType(value.charAt(i)) == 'x') {
                allCapitalized = false;
                // One 'x' character settles the answer, so the scan stops there.
                break;
            }
        }
        return Collections.singletonList(new Feature(FEATURE_NAME, allCapitalized ? "1" : "0"));
    }

}
