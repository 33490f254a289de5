/*
 * Marks the last line in each cell whose trimmed text is numeric, producing
 * "IsLastNumLineInCell=1" for it and "IsLastNumLineInCell=0" for every other element, both with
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

import org.apache.commons.lang3.StringUtils;

@FeatureName(IsLastNumericLineInCellFE.FEATURE_NAME)
public class IsLastNumericLineInCellFE<T extends Element> extends BaseNumericLineInCellFE<T> {

    public static final String FEATURE_NAME = "IsLastNumLineInCell";

    private static Feature POSITIVE_FEATURE = new Feature(StringUtils.join(new String[]{FEATURE_NAME, "=1"}), 1);
    private static Feature NEGATIVE_FEATURE = new Feature(StringUtils.join(new String[]{FEATURE_NAME, "=0"}), 1);

    @Override
    protected Optional<Line> getNumLine(Collection<Line> cellLines) {
        // The reduce keeps the right operand each time, so numeric lines a, b, c yield c; an empty
        // stream gives an empty Optional and the cell marks nothing.
        return cellLines.stream().filter(l -> Utilities.isTextNumber(l.getText().trim())).reduce((l1, l2) -> l2);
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
