/*
 * Marks whether the focus element is the last element of each named entity that covers it. The
 * entity type and the flag go into the feature name, and the value is always 1.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("serial")
@FeatureName(IsEndOfNamedEntityFE.FEATURE_NAME)
public class IsEndOfNamedEntityFE<T extends Element> extends BasePositionOfNamedEntityFE<T> {
    public static final String FEATURE_NAME = "E-NER";

    @Override
    protected Feature getFeatureByPosition(int tokenPosition, int tokensCount, String namedEntityType) {
        // For example, type ORG at position 2 of 3 gives the name "E-NER_ORG=1".
        String featureName = StringUtils.join(FEATURE_NAME,
                FEATURE_NAME_DELIMITER,
                namedEntityType,
                FEATURE_VALUE_DELIMITER,
                isEndFlag(tokenPosition, tokensCount));
        return new Feature(featureName, 1);
    }

    private static String isEndFlag(int tokenPosition, int tokensCount) {
        // In a single-element entity, position 0 is also the end, so that element is both begin
        // and end.
        return tokenPosition == tokensCount - 1 ? "1" : "0";
    }
}
