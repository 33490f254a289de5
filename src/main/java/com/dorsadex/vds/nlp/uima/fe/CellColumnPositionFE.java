/*
 * Emits one numeric feature: the column index of the cell covering the focus element, looked up
 * through FeatureExtractorsUtils.getFocusCell. The @Index declares a COVERING index over Cell,
 * which is the kind that maps a covered element to the cells covering it.
 */
package com.dorsadex.vds.nlp.uima.fe;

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
 * The column index of the table cell the focus element lies in.
 */
@DependsOn({Cell.class})
@Indexes({
        @Index(
                covering = Cell.class,
                type = IndexType.COVERING
        )
})
@FeatureName(CellColumnPositionFE.FEATURE_NAME)
public class CellColumnPositionFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "CellColumnPosition";

    @Override
    public Collection<Feature> extract(Document document, F element) {
        // no feature for an element outside every table cell
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        if (cell == null) {
            return Collections.emptyList();
        }
        // The index is the feature's value, not part of its name. For example, a cell with column
        // index 2 yields feature CellColumnPosition with value 2.
        return Collections.singletonList(new Feature(FEATURE_NAME, cell.getColumnIndex()));
    }
}
