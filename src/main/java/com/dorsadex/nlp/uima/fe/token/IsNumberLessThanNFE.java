/*
 * Emits feature LT_<threshold> as "1" when the focus text, with characters matched by [$,]
 * removed, parses as a double that is not above the threshold, and "0" otherwise.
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
 * Feature indicates whether the annotation is a number not greater than N
 */
public class IsNumberLessThanNFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "LT_";
    private final int threshold;

    public IsNumberLessThanNFE(int _threshold) {
        super(FEATURE_NAME);
        threshold = _threshold;
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        boolean result = true;
        try {
            String token = focusAnnotation.getCoveredText();
            // With threshold 100, "$1,000" becomes "1000" and gives 0, "99.5" gives 1, and "abc"
            // throws NumberFormatException and gives 0.
            double value = Double.valueOf(RegexpUtils.replaceAll(token, "[$,]", ""));
            // Equality counts as a pass: 100 with threshold 100 gives 1.
            result = !(value > threshold);
        } catch (NumberFormatException e) {
            result = false;
        }
        return Collections.singletonList(new Feature(FEATURE_NAME + String.valueOf(threshold), result ? "1" : "0"));
    }
}
