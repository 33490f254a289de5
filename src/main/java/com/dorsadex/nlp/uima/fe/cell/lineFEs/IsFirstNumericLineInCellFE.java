/*
 * Marks, in each cell, the first line whose trimmed text Utilities.isTextNumber accepts, reporting
 * it as "IsFirstNumLineInCell=1" and every other element as "IsFirstNumLineInCell=0", both with
 * weight 1.
 */
package com.dorsadex.nlp.uima.fe.cell.lineFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Line;

import java.util.Collection;
import java.util.Optional;

@FeatureName(IsFirstNumericLineInCellFE.FEATURE_NAME)
public class IsFirstNumericLineInCellFE<T extends Element> extends BaseNumericLineInCellFE<T> {
    public static final String FEATURE_NAME = "IsFirstNumLineInCell";

    private static Feature POSITIVE_FEATURE = new Feature(String.join(FEATURE_VALUE_DELIMITER, FEATURE_NAME, "1"), 1);
    private static Feature NEGATIVE_FEATURE = new Feature(String.join(FEATURE_VALUE_DELIMITER, FEATURE_NAME, "0"), 1);

    @Override
    protected Optional<Line> getNumLine(Collection<Line> cellLines) {
        // First means first in the iteration order of the cell's line collection; trimming lets
        // padded text such as " 42 " still count.
        return cellLines.stream().filter(l -> Utilities.isTextNumber(l.getText().trim())).findFirst();
    }

    @Override
    protected Feature getPositiveFeature() {
        return POSITIVE_FEATURE;
    }

    @Override
    protected Feature getNegativeFeature() {
        return NEGATIVE_FEATURE;
    }
}
