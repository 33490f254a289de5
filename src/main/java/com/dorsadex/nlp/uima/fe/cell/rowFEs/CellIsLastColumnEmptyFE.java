/*
 * Flags the focused cell when the last cell of its row has blank text. The UIMA entry follows
 * right-neighbor links from the focus cell to the row's end, while the SDK entry asks
 * FeatureExtractorsUtils for the last cell among the table's cells. Both return an empty list when
 * there is no focus cell or the last cell holds text.
 */
package com.dorsadex.nlp.uima.fe.cell.rowFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Feature checks if last column in row is empty
 *
 * @param <FOCUS_T> Annotation type
 */
@DependsOn({Cell.class, Table.class})
public class CellIsLastColumnEmptyFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

    public CellIsLastColumnEmptyFE() {
        super("EmptyLastColumnInRow");
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T instance) throws FeatureExtractorException {
        CellAnnotation cell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), instance);
        if (cell == null) return Collections.emptyList();

        // lastCell ends as the last non-null cell reached and cannot stay null, because the loop
        // runs at least once for the non-null focus cell.
        CellAnnotation currentCell = cell;
        CellAnnotation lastCell = null;
        while (currentCell != null) {
            lastCell = currentCell;
            currentCell = currentCell.getNeighborRight();
        }

        // Whitespace-only text counts as blank, so a row ending in a cell of spaces fires the
        // feature; when the focus cell is itself last, its own text is tested.
        if (StringUtils.isBlank(lastCell.getCoveredText())) {
            return Collections.singletonList(new Feature(getName(), "1"));
        }

        return Collections.emptyList();
    }

    /**
     * The same check for the cell of an SDK element, in its table.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        if (cell == null) {
            return Collections.emptyList();
        }
        Cell lastCell = FeatureExtractorsUtils.getLastCellInRow(ElementExtractorUtil.findTableCells(document, cell), cell);
        // The SDK feature places the value in its name as "=1" with weight 1.
        return StringUtils.isBlank(lastCell.getText()) ? Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=1", 1)) : Collections.emptyList();
    }
}
