/*
 * Emits _Up and _Down flags when the focused cell's row has the same left-to-right layout of blank
 * and filled cells as the row above or below it. buildPattern encodes each row as a string of 0s
 * and 1s by following neighbor links, and rows are compared by string equality. Rows of different
 * lengths never match.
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
 * Feature checks if focused row has pattern of empty cells similar to the row above and to the row below.
 *
 * @param <FOCUS_T> Annotation type
 */
public class CellRowEmptyCellPatternSimilarToUpDownNeighborsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "EmptyCellPatternInRow";

    public CellRowEmptyCellPatternSimilarToUpDownNeighborsFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T instance) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();

        CellAnnotation cell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), instance);
        if (cell == null) return Collections.emptyList();

        String currPattern = buildPattern(cell);
        // The other patterns start from the cells directly above and below; a missing neighbor
        // yields "", which never equals the focus row's pattern.
        String upPattern = buildPattern(cell.getNeighborUp());
        String downPattern = buildPattern(cell.getNeighborDown());

        if (!currPattern.isEmpty()) {
            if (currPattern.equals(upPattern)) {
                features.add(new Feature(getName() + "_Up", "1"));
            }

            if (currPattern.equals(downPattern)) {
                features.add(new Feature(getName() + "_Down", "1"));
            }
        }

        return features;
    }

    /**
     * Walks left from the given cell prepending digits, the cell itself included, then walks right
     * from its right neighbor appending, so the string reads the whole row in order; cells blank,
     * "a", blank give "010".
     */
    private static String buildPattern(CellAnnotation cell) {
        if (cell == null) {
            return "";
        }

        CellAnnotation currentCell = cell;
        String pattern = "";

        while (currentCell != null) {
            // Text is trimmed first, so a cell holding only spaces is recorded as 0.
            String text = currentCell.getCoveredText().trim();
            if (text.isEmpty()) {
                pattern = "0" + pattern;
            } else {
                pattern = "1" + pattern;
            }
            currentCell = currentCell.getNeighborLeft();
        }

        currentCell = cell.getNeighborRight();
        while (currentCell != null) {
            String text = currentCell.getCoveredText().trim();
            if (text.isEmpty()) {
                pattern = pattern + "0";
            } else {
                pattern = pattern + "1";
            }
            currentCell = currentCell.getNeighborRight();
        }

        return pattern;

    }
}
