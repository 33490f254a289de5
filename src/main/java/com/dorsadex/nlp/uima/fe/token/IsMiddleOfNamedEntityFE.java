/*
 * Emits one feature per token that tells whether the token lies strictly inside a named entity of
 * the given type, meaning neither its first nor its last position; the value is 1.0 whether the
 * flag is 1 or 0.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import org.apache.commons.lang3.StringUtils;

@FeatureName(IsMiddleOfNamedEntityFE.FEATURE_NAME)
public class IsMiddleOfNamedEntityFE<T extends Element> extends BasePositionOfNamedEntityFE<T> {

    public static final String FEATURE_NAME = "I-NER";

    @Override
    protected Feature getFeatureByPosition(int beginRelativePosition, int namedEntityLength, String nerType) {
        // The feature name is built as I-NER_<nerType>=1 or I-NER_<nerType>=0, so the flag is
        // carried in the name itself.
        return new Feature(StringUtils.join(new String[] {FEATURE_NAME, "_", nerType, "=", middleFlag(beginRelativePosition, namedEntityLength)}), 1d);
    }

    private static String middleFlag(int beginRelativePosition, int namedEntityLength) {
        // For length 3, only position 1 gives "1". Entities of length 1 or 2 never give "1".
        return beginRelativePosition > 0 && beginRelativePosition < (namedEntityLength - 1) ? "1" : "0";
    }

}
