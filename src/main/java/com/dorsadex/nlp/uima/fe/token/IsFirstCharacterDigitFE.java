/*
 * Reports whether a text starts with a digit, as one feature named isDigit, in two forms. The UIMA
 * form reads an annotation's covered text and gives the string value "1" or "0". The SDK form
 * reads an element's text and gives the double 1.0 or 0.0. Both return an empty collection for
 * blank text and keep no state between calls.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@FeatureName(IsFirstCharacterDigitFE.FEATURE_NAME)
public class IsFirstCharacterDigitFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "isDigit";

    public IsFirstCharacterDigitFE() {
        // The feature name is fixed, so every instance emits the same key whatever annotation type
        // it is used with.
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document view, FOCUS_T focus) throws FeatureExtractorException {
        String value = focus.getCoveredText();
        // Blank or null text gives no feature. The first character is not trimmed, so " 5" yields
        // 0, and Character.isDigit also accepts non-ASCII digits.
        if (StringUtils.isNotBlank(value)) {
            boolean isDigit = Character.isDigit(value.charAt(0));
            return Collections.singletonList(new Feature(FEATURE_NAME, (isDigit ? "1" : "0")));
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Same test on the element's text, also untrimmed: "7a" gives 1.0, "a7" gives 0.0, " 7" gives
     * 0.0, and "  " gives no feature.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        String value = element.getText();
        if (StringUtils.isNotBlank(value)) {
            return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(FEATURE_NAME, Character.isDigit(value.charAt(0)) ? 1.0 : 0.0));
        }
        return Collections.emptyList();
    }
}
