/*
 * Emits one feature per element telling whether its text holds a digit. The answer lives in the
 * feature name, so both outcomes carry the value 1 and differ only as IsNumberIncluded=1 or
 * IsNumberIncluded=0.
 */
package com.dorsadex.vds.nlp.uima.fe.sentence.position;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

/**
 * Extracts a feature that shows whether the element
 * <ul>
 * <li>{@code IsNumberIncluded} - contains any digit</li>
 * </ul>
 */
@FeatureName(IsNumberIncludedFE.FEATURE_NAME)
public class IsNumberIncludedFE<T extends Element> implements FeatureExtractor<T> {

    public static final String FEATURE_NAME = "IsNumberIncluded";

    public static final String FEATURE_VALUE_DELIMITER = "=";

    /**
     * Built once and shared by every call, since each outcome always has the same name and value.
     */
    private static Feature POSITIVE_FEATURE = new Feature(
            String.join(FEATURE_VALUE_DELIMITER, FEATURE_NAME, "1"), 1
    );
    private static Feature NEGATIVE_FEATURE = new Feature(
            String.join(FEATURE_VALUE_DELIMITER, FEATURE_NAME, "0"), 1
    );

    @Override
    public Collection<Feature> extract(Document document, T element) {
        String sentence = element.getText();

        // The (?s) flag lets the dot span line breaks, so matches() accepts multi-line text with a
        // digit anywhere; for example, "Page\n3" gives the positive feature.
        return Collections.singletonList(
                sentence.matches("(?s).*\\d.*") ? POSITIVE_FEATURE : NEGATIVE_FEATURE
        );
    }

}
