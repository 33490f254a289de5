/*
 * Emits one numeric flag for the cell covering the focus element, found through
 * FeatureExtractorsUtils.getFocusCell. Row index 0 is taken as the header row. The COVERING index
 * declared on Cell is the kind that maps an element to the cells covering it.
 */
package com.dorsadex.vds.nlp.uima.fe.cell.row;

import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.Index;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.IndexType;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.Indexes;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

/**
 * Whether the table cell the focus element lies in is below the header row: 1.0 - below it, 0.0 - in the first row.
 */
@DependsOn({Cell.class})
@Indexes({
        @Index(
                covering = Cell.class,
                type = IndexType.COVERING
        )
})
@FeatureName(CellNotInHeaderFE.FEATURE_NAME)
public class CellNotInHeaderFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "CellNotInHeader";

    @Override
    public Collection<Feature> extract(Document document, F element) {
        // no feature for an element outside every table cell
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        if (cell == null) {
            return Collections.emptyList();
        }
        // Any row index above 0 gives 1.0. Index 0, and also any negative index, gives 0.0, so the
        // flag depends only on the cell's row index.
        return Collections.singletonList(new Feature(FEATURE_NAME, cell.getRowIndex() > 0 ? 1.0 : 0.0));
    }
}
