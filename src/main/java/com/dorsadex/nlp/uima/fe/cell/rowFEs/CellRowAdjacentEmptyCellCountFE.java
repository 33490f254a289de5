/*
 * Finds the longest run of consecutive blank cells in the focused cell's row and emits one feature
 * for each run length from 1 up to that maximum. Cells are reached only through neighbor links,
 * first left to the row's start and then right across the whole row.
 */
package com.dorsadex.nlp.uima.fe.cell.rowFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Feature checks for each value from 1 to (length of the row) if the row contains at least one set of adjacent empty cells
 * of given length or more
 *
 * @param <FOCUS_T> Annotation type
 */
public class CellRowAdjacentEmptyCellCountFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "AdjacentEmptyCellCountGreaterEquals_";

    public CellRowAdjacentEmptyCellCountFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T instance) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();

        CellAnnotation cell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), instance);
        if (cell == null) return Collections.emptyList();

        //find leftmost cell
        CellAnnotation leftmostCell = cell;
        CellAnnotation currentCell = cell;
        while (currentCell != null) {
            leftmostCell = currentCell;
            currentCell = currentCell.getNeighborLeft();
        }

        // maxCount holds the longest finished run and currCount the run in progress.
        Integer maxCount = 0;
        Integer currCount = 0;

        currentCell = leftmostCell;
        while (currentCell != null) {
            String text = currentCell.getCoveredText();
            // Null or whitespace-only text extends the run; any text closes it and resets the
            // count.
            if (text == null || text.trim().isEmpty()) {
                currCount++;
            } else {
                if (currCount > maxCount) {
                    maxCount = currCount;
                }
                currCount = 0;
            }
            currentCell = currentCell.getNeighborRight();
        }

        // A run that reaches the row's end is never closed inside the loop, so it is compared
        // here.
        if (currCount > maxCount) {
            maxCount = currCount;
        }

        // Cells blank, "a", blank, blank give a maximum of 2 and the features
        // AdjacentEmptyCellCountGreaterEquals_1 and _2; a row with no blank cell gives an empty
        // list.
        for (int i = 1; i <= maxCount; i++) {
            features.add(new Feature(getName() + String.valueOf(i), "1"));
        }

        return features;
    }
}
