/*
 * Marks whether the focus element is the first element of each named entity that covers it. The
 * entity type and the flag go into the feature name, and the value is always 1.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("serial")
@FeatureName(IsBeginOfNamedEntityFE.FEATURE_NAME)
public class IsBeginOfNamedEntityFE<T extends Element> extends BasePositionOfNamedEntityFE<T> {
    public static final String FEATURE_NAME = "B-NER";

    @Override
    protected Feature getFeatureByPosition(int tokenPosition, int tokensCount, String namedEntityType) {
        // For example, entity type ORG at position 0 gives the name "B-NER_ORG=1".
        String featureName = StringUtils.join(FEATURE_NAME,
                FEATURE_NAME_DELIMITER,
                namedEntityType,
                FEATURE_VALUE_DELIMITER,
                isBeginFlag(tokenPosition));
        return new Feature(featureName, 1);
    }

    private static String isBeginFlag(int tokenPosition) {
        // Any position other than 0, including -1 for a focus not found, yields "0".
        return tokenPosition == 0 ? "1" : "0";
    }
}
