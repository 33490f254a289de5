/*
 * Emits one feature whose value is 1 or 0, depending on a subclass test of the first character of
 * an element's text; blank or null text yields no feature.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("serial")
public abstract class BaseIsFirstCharacterFE<F extends Element> implements FeatureExtractor<F> {
    /**
     * These fields are set during field initialization, before any subclass constructor body runs,
     * so getFeatureName cannot rely on subclass fields.
     */
    private Feature positiveFeature = new Feature(getFeatureName(), 1);
    private Feature negativeFeature = new Feature(getFeatureName(), 0);

    @Override
    public Collection<Feature> extract(Document doc, F focusAnnotation) {
        final String coveredText = focusAnnotation.getText();
        // charAt(0) is the raw first character, so a leading space is passed to the test as it is.
        return StringUtils.isNotBlank(coveredText)
                ? Collections.singletonList(matchFirstCharacter(coveredText.charAt(0)) ? positiveFeature : negativeFeature)
                : Collections.emptyList();
    }

    protected abstract String getFeatureName();

    protected abstract boolean matchFirstCharacter(char firstCharacter);
}
