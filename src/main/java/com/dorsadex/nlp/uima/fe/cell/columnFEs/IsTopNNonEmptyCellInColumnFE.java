/*
 * Marks whether an annotation's cell is among the first topN non-blank cells of its column.
 * onStart computes a 1 or 0 for every relevant annotation in the document up front and stores it
 * by Position in featureMap. extract only looks that value up, and onComplete clears the map.
 * Calls for a document must therefore run in the order onStart, extract, onComplete. The rank is
 * the cell's row number less the number of blank cells above it.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class IsTopNNonEmptyCellInColumnFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    private final int topN;
    public static final String FEATURE_NAME = "ITNNEcellIC";


    public IsTopNNonEmptyCellInColumnFE(Integer topN) {
        super(FEATURE_NAME);
        this.topN = topN;
    }

    /**
     * Keyed by Position, so a later put for the same position overwrites the earlier value. Shared
     * across calls from onStart through onComplete.
     */
    private Map<Position, Integer> featureMap = new TreeMap<>();

    @Override
    public void onStart(Document document, Class<FOCUS_T> focusClass) {
        super.onStart(document, focusClass);

        Map<CellAnnotation, ?> focusCellsMap;
        // For a cell focus type, each cell stands for itself. Otherwise indexCovered maps each
        // cell to the focus annotations it covers.
        if (CellAnnotation.class.isAssignableFrom(focusClass)) {
            focusCellsMap = document.select(CellAnnotation.class).stream()
                    .collect(Collectors.toMap(cell -> cell, Collections::singletonList));
        } else {
            focusCellsMap = document.indexCovered(CellAnnotation.class, focusClass);
        }
        for (Map.Entry<CellAnnotation, ?> focusCellEntry : focusCellsMap.entrySet()) {
            CellAnnotation focusCell = focusCellEntry.getKey();
            int topNth = focusCell.getRowNumber();

            // rows above with blank text do not count towards the position
            CellAnnotation currentCell = focusCell.getNeighborUp();
            // Walks neighbour-up links to the top of the column, taking one off the rank for each
            // blank cell. With row 4 and one blank cell above, topNth ends as 3.
            while (currentCell != null) {
                if (StringUtils.isBlank(currentCell.getCoveredText())) {
                    topNth--;
                }
                currentCell = currentCell.getNeighborUp();
            }

            if (CellAnnotation.class.isAssignableFrom(focusClass)) {
                // topN must be strictly greater than the rank: with topN 3, rank 2 gives 1 and
                // rank 3 gives 0.
                featureMap.put(Position.of(focusCell), topN > topNth ? 1 : 0);
            } else {
                // Every focus annotation inside the cell gets the cell's value.
                for (FOCUS_T searchAnnotation : document.selectCovered(focusClass, focusCell)) {
                    featureMap.put(Position.of(searchAnnotation), topN > topNth ? 1 : 0);
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        // A null here means onStart stored nothing for this position, for example when the
        // annotation lies in no cell, so no feature is emitted.
        Integer extractedFeature = featureMap.get(Position.of(focusAnnotation));
        if (extractedFeature == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Feature(getName(), String.valueOf(extractedFeature)));
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // Cleared so that values from one document cannot be read while the next is processed.
        featureMap.clear();
    }
}
