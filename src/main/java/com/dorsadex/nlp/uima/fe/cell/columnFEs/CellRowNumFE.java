/*
 * Emits a single feature that records the row index of the focus cell, or an empty list when the
 * element has no focus cell.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

/**
 * Represents feature extractor that exposes the row index of the focus cell
 */
@FeatureName(CellRowNumFE.FEATURE_NAME)
public class CellRowNumFE<T extends Element> implements FeatureExtractor<T> {
    public static final String FEATURE_NAME = "CellRowNum";
    public static final String FEATURE_NAME_DELIMITER = "=";

    @Override
    public Collection<Feature> extract(Document doc, T element) {
        Cell currentCell = FeatureExtractorsUtils.getFocusCell(doc, element);

        if (currentCell == null) {
            return Collections.emptyList();
        }

        // A focus cell in row 2 produces "CellRowNum=2" with value 1.
        return Collections.singletonList(new Feature(String.join(FEATURE_NAME_DELIMITER, FEATURE_NAME,
                String.valueOf(currentCell.getRowIndex())), 1));
    }
}
