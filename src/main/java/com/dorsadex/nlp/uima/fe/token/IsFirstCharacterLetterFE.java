/*
 * Reports whether an SDK element's text starts with a letter, as 1.0 or 0.0, and returns no
 * feature for blank text.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

@FeatureName(IsFirstCharacterLetterFE.FEATURE_NAME)
public class IsFirstCharacterLetterFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "isLetter";

    /**
     * Both Feature objects are built once and returned for every element.
     */
    private Feature positiveFeature = new Feature(FEATURE_NAME, 1.0);
    private Feature negativeFeature = new Feature(FEATURE_NAME, 0.0);

    @Override
    public Collection<Feature> extract(Document document, F element) {
        String value = element.getText();
        if (StringUtils.isNotBlank(value)) {
            // The text is not trimmed, so " a" is not blank but starts with a space and gets 0.0.
            // Character.isLetter accepts any Unicode letter, such as 'é'.
            return Collections.singletonList(Character.isLetter(value.charAt(0)) ? positiveFeature : negativeFeature);
        } else {
            return Collections.emptyList();
        }
    }
}
