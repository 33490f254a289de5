/*
 * Maps each character of the trimmed element text to a shape symbol and emits the resulting string
 * inside one indicator feature name.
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

/**
 * Word shape of the trimmed element text: every upper-case letter becomes "X", every lower-case letter "x", every
 * digit "d", other characters stay, so "Inv-2019" gives "WordShape=Xxx-dddd". Blank text gives no feature.
 */
@FeatureName(WordShapeFE.FEATURE_NAME)
public class WordShapeFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "WordShape";

    @Override
    public Collection<Feature> extract(Document document, F element) {
        String text = element.getText().trim();
        // The test runs after trim, so text made only of whitespace returns no feature.
        if (StringUtils.isEmpty(text)) {
            return Collections.emptyList();
        }
        StringBuilder shape = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Each char is tested in the order upper, lower, digit. Letters that are neither upper
            // nor lower case stay unchanged, and digits of any script become d. Example: "A1 b"
            // gives "Xd x", keeping the inner space.
            shape.append(Character.isUpperCase(c) ? 'X' : Character.isLowerCase(c) ? 'x' : Character.isDigit(c) ? 'd' : c);
        }
        return Collections.singletonList(new Feature(FEATURE_NAME + "=" + shape, 1.0));
    }
}
