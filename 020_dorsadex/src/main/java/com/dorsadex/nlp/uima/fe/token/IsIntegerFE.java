package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

@SuppressWarnings("serial")
@FeatureName(IsIntegerFE.FEATURE_NAME)
public class IsIntegerFE<FOCUS extends Element> implements FeatureExtractor<FOCUS> {
    public static final String FEATURE_NAME = "IsInteger";

    @Override
    public Collection<Feature> extract(Document doc, FOCUS focusAnnotation) {

        boolean isInteger = true;
        try {
            // Integer.valueOf accepts an optional sign. It rejects spaces, decimals and anything
            // beyond int range, so "2147483648" scores 0.
            Integer.valueOf(focusAnnotation.getText());
        } catch (NumberFormatException e) {
            isInteger = false;
        }

        return Collections.singletonList(new Feature(FEATURE_NAME, isInteger ? 1 : 0));
    }
}
