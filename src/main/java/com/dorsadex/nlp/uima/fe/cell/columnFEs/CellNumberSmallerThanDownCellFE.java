/*
 * Keeps the inherited neighbour lookup from CellNumberBiggerThanDownCellFE and replaces only the
 * comparison, firing "NSTD=1" when the focus number is strictly smaller.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

@FeatureName(CellNumberSmallerThanDownCellFE.FEATURE_NAME)
public class CellNumberSmallerThanDownCellFE<T extends Element> extends CellNumberBiggerThanDownCellFE<T> {
    public static final String FEATURE_NAME = "NSTD";
    private static final Feature EXTRACTED_POSITIVE_FEATURE = new Feature(FEATURE_NAME + "=1", 1);

    @Override
    protected boolean compareValues(double actual, double expected){
        if (actual < expected){
            return true;
        }
        return false;
    }

    @Override
    protected Feature getPositiveFeatureForCell() {
        return EXTRACTED_POSITIVE_FEATURE;
    }

    @Override
    protected Feature getNegativeFeatureForCell() {
        return null;
    }
}
