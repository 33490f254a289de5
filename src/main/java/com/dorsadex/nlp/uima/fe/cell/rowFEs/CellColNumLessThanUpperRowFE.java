/*
 * Emits one flag feature when the focused cell's row ends at a smaller column than the row
 * directly above it. It mirrors the lower-row extractor, differing only in taking the upward
 * neighbor. The UIMA path walks neighbor links and the SDK path uses FeatureExtractorsUtils over
 * the table's cells. A missing focus cell or upper neighbor gives an empty list.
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
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Feature gets the column number of the last cell in the focused row
 * Checks if it is less than the column number of the last cell in the row above
 *
 * @param <FOCUS_T> Annotation type
 */
@DependsOn({Cell.class, Table.class})
public class CellColNumLessThanUpperRowFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {
    public CellColNumLessThanUpperRowFE() {
        super("CellColNumLessThanUpperRow");
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T instance) throws FeatureExtractorException {
        CellAnnotation cell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), instance);
        if (cell == null) return Collections.emptyList();

        // The loop ends with colNum set to the column number of the last cell reached by right
        // links, which is the focus row's last cell.
        int colNum = 0;
        CellAnnotation currentCell = cell;
        while (currentCell != null) {
            colNum = currentCell.getColumnNumber();
            currentCell = currentCell.getNeighborRight();
        }

        // Cells in a table's top row have no upper neighbor and so get no feature.
        CellAnnotation upperNeighbor = cell.getNeighborUp();
        if (upperNeighbor == null) return Collections.emptyList();

        int upperColNum = 0;

        currentCell = upperNeighbor;
        while (currentCell != null) {
            upperColNum = currentCell.getColumnNumber();
            currentCell = currentCell.getNeighborRight();
        }

        // For example, a row ending at column 2 under a row ending at column 4 fires the feature,
        // while ending at column 4 or beyond does not.
        if (colNum < upperColNum) {
            return Collections.singletonList(new Feature(getName(), "1"));
        }

        return Collections.emptyList();
    }

    /**
     * The same check for the cell of an SDK element, against the row above in its table.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        if (cell == null) {
            return Collections.emptyList();
        }
        List<Cell> tableCells = ElementExtractorUtil.findTableCells(document, cell);
        // Offset (-1, 0) is the only difference from the lower-row variant, which passes 1.
        Cell neighbor = FeatureExtractorsUtils.getNeighbor(tableCells, cell, -1, 0);
        if (neighbor == null) {
            return Collections.emptyList();
        }
        // The feature name carries the value as "=1" with numeric weight 1, unlike the "1" string
        // value of the UIMA path.
        return FeatureExtractorsUtils.getLastCellInRow(tableCells, cell).getColumnIndex()
                < FeatureExtractorsUtils.getLastCellInRow(tableCells, neighbor).getColumnIndex()
                ? Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=1", 1)) : Collections.emptyList();
    }
}
