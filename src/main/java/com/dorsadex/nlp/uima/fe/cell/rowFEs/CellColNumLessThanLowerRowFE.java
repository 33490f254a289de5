/*
 * Emits one flag feature when the focused cell's row ends at a smaller column than the row
 * directly beneath it, and nothing otherwise. The UIMA entry point follows right-neighbor links of
 * CellAnnotation from the focus cell and from the cell below it. The SDK entry point gathers the
 * table's cells and asks FeatureExtractorsUtils for the downward neighbor and for each row's last
 * cell. Both return an empty list when there is no focus cell or no lower neighbor.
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
 * and checks if it is less than the column number of the last cell in the row below
 *
 * @param <FOCUS_T> Annotation type
 */
@DependsOn({Cell.class, Table.class})
public class CellColNumLessThanLowerRowFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {
    public static final String FEATURE_NAME = "CellColNumLessThanLowerRow";

    public CellColNumLessThanLowerRowFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T instance) throws FeatureExtractorException {
        CellAnnotation cell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), instance);
        if (cell == null) return Collections.emptyList();

        // Walking right until no neighbor remains leaves colNum holding the column number of the
        // row's rightmost cell; starting at the focus cell is enough because cells to its left
        // cannot be last.
        int colNum = 0;
        CellAnnotation currentCell = cell;
        while (currentCell != null) {
            colNum = currentCell.getColumnNumber();
            currentCell = currentCell.getNeighborRight();
        }

        // The bottom row of a table has no lower neighbor, so it never gets this feature.
        CellAnnotation lowerNeighbor = cell.getNeighborDown();
        if (lowerNeighbor == null) return Collections.emptyList();

        int lowerColNum = 0;

        currentCell = lowerNeighbor;
        while (currentCell != null) {
            lowerColNum = currentCell.getColumnNumber();
            currentCell = currentCell.getNeighborRight();
        }

        // For example, a focus row ending at column 3 above a row ending at column 5 gives 3 < 5
        // and the feature fires; equal or larger ends give nothing.
        if (colNum < lowerColNum) {
            return Collections.singletonList(new Feature(getName(), "1"));
        }

        return Collections.emptyList();
    }

    /**
     * The same check for the cell of an SDK element, against the row below in its table.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        if (cell == null) {
            return Collections.emptyList();
        }
        List<Cell> tableCells = ElementExtractorUtil.findTableCells(document, cell);
        // Offset (1, 0) selects the neighbor to compare against, and the upper-row variant passes
        // -1 here instead; a null neighbor means there is nothing to compare.
        Cell neighbor = FeatureExtractorsUtils.getNeighbor(tableCells, cell, 1, 0);
        if (neighbor == null) {
            return Collections.emptyList();
        }
        // Unlike the UIMA path, the value is put into the feature name as "=1" and the weight is
        // the number 1.
        return FeatureExtractorsUtils.getLastCellInRow(tableCells, cell).getColumnIndex()
                < FeatureExtractorsUtils.getLastCellInRow(tableCells, neighbor).getColumnIndex()
                ? Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=1", 1)) : Collections.emptyList();
    }
}
