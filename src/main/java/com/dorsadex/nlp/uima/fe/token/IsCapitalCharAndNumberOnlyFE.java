/*
 * Emits "1" only when every character of the trimmed covered text has type 'X' or 'N' under
 * Utilities.getCharType and both types occur at least once; otherwise it emits "0".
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

public class IsCapitalCharAndNumberOnlyFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "IsCapitalCharAndNumberOnly";

    public IsCapitalCharAndNumberOnlyFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document view, FOCUS_T focus) throws FeatureExtractorException {
        // All three flags decide the result together. Codes X, X, N give "1"; X, X alone gives "0"
        // for lack of an 'N'; empty text gives "0" because neither flag is set.
        boolean hasAnotherChar = false;
        boolean hasCapitalChar = false;
        boolean hasDigit = false;

        String value = focus.getCoveredText().trim();
        for (int i = 0; i < value.length(); i++) {
            char charType = Utilities.getCharType(value.charAt(i));
            if (charType == 'X') {
                hasCapitalChar = true;
            } else if (charType == 'N') {
                hasDigit = true;
            } else {
                hasAnotherChar = true;
                // Any other type fixes the result as "0", so the rest of the text need not be
                // read.
                break;
            }
        }
        return Collections.singletonList(new Feature(FEATURE_NAME, (!hasAnotherChar && hasDigit && hasCapitalChar ? "1" : "0")));
    }
}
