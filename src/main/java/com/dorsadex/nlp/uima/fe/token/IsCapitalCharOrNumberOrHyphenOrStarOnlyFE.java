/*
 * Emits "1" when each character of the trimmed covered text has type 'X' or 'N' from
 * Utilities.getCharType or is an ASCII hyphen, an em dash or '*'; otherwise it emits "0".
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
 * Is feature have only upper case character, number, hyphen or star (*).
 */
public class IsCapitalCharOrNumberOrHyphenOrStarOnlyFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "IsCapitalCharNumberHyphenStar";

    public IsCapitalCharOrNumberOrHyphenOrStarOnlyFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document view, FOCUS_T focus) throws FeatureExtractorException {
        boolean result = true;

        String value = focus.getCoveredText().trim();
        for (int i = 0; i < value.length(); i++) {
            char charType = Utilities.getCharType(value.charAt(i));
            // A character fails only if it passes none of the five tests. For example, text of one
            // 'X' character, one 'N' character and a trailing '*' gives "1", and text that is
            // empty after trimming also gives "1".
            if ((charType != 'X') && (charType != 'N') && (value.charAt(i) != '-') && (value.charAt(i) != '—') &&
                    (value.charAt(i) != '*')) {
                result = false;
                // The first failing character decides "0" and ends the scan.
                break;
            }
        }
        return Collections.singletonList(new Feature(FEATURE_NAME, (result ? "1" : "0")));
    }
}
