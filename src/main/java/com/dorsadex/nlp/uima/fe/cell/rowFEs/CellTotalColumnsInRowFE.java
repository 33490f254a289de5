/*
 * Gives an element the number of cells in its row as a feature, such as "TotalColumnsInRow=4" with
 * weight 1 for a row covering four cells. onInit registers element-row caching before any document
 * is seen; extract finds the focus row through FeatureExtractorsUtils and counts the cells it
 * covers, keeping no state between calls.
 */
package com.dorsadex.nlp.uima.fe.cell.rowFEs;

import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Row;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

@FeatureName(CellTotalColumnsInRowFE.FEATURE_NAME)
@DependsOn({Cell.class, Row.class})
public class CellTotalColumnsInRowFE<F extends Element> implements FeatureExtractor<F> {
    public static final String FEATURE_NAME = "TotalColumnsInRow";

    @OnInit
    public void onInit(CacheBuilder cacheBuilder, Class<F> elementClass) {
        cacheBuilder.bidirectional(elementClass, Row.class);
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        Row focusRow = FeatureExtractorsUtils.getFocusRow(document, element);
        // Elements without a row, and rows covering no cell, produce no feature rather than a zero
        // count.
        if (focusRow == null) {
            return Collections.emptyList();
        }
        List<Cell> cells = document.findCovered(Cell.class, focusRow);
        int columnCount = cells.size();
        return cells.size() == 0 ? Collections.emptyList() : Collections.singletonList(new Feature(FEATURE_NAME + "=" + columnCount, 1));
    }
}
