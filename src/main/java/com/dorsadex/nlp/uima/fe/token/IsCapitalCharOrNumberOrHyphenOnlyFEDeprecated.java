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
 * Feature extractor that checks whether a text consists only of capital letters, digits,
 * hyphens or em dashes
 * <p>e.g. for text 'december' the false is generated, while for 'ABC-1234' the true is returned
 *
 */
@Deprecated
public class IsCapitalCharOrNumberOrHyphenOnlyFEDeprecated<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "IsCapitalCharNumberHyphen";

    public IsCapitalCharOrNumberOrHyphenOnlyFEDeprecated() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusTokenAnnotation) throws FeatureExtractorException {
        // Surrounding whitespace is dropped so it cannot fail the check. An empty or
        // whitespace-only token still passes and yields "1".
        String token = focusTokenAnnotation.getCoveredText().trim();

        boolean correct = true;
        for (int i = 0; i < token.length(); i++) {
            char currentCharCategory = Utilities.getCharType(token.charAt(i));
            // A character passes only if its type code is 'X' or 'N', or it is a hyphen or an em
            // dash. The first failing character ends the scan.
            if (currentCharCategory != 'X'
                    && currentCharCategory != 'N'
                    && token.charAt(i) != '-'
                    && token.charAt(i) != '—'
                    ) {

                correct = false;
                break;
            }
        }
        return Collections.singletonList(new Feature(FEATURE_NAME, correct ? "1" : "0"));
    }
}
