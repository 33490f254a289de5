/*
 * Reuses the left-side extractor with its flag set to false and a name of its own, so only the
 * side test and the name prefix differ.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

/**
 * For a token in a table row, one feature "NerOnRightOfTokenInRow_&lt;type&gt;" (value 1) for each
 * type of the named entities that lie in the same row and begin after the token ends.
 */
@FeatureName(NerOnRightOfTokenInRowFE.FEATURE_NAME)
public class NerOnRightOfTokenInRowFE<F extends Element> extends NerOnLeftOfTokenInRowFE<F> {

    public static final String FEATURE_NAME = "NerOnRightOfTokenInRow";

    public NerOnRightOfTokenInRowFE() {
        // false flips the side test to entities that begin at or after the token ends.
        super(FEATURE_NAME, false);
    }
}
