/*
 * Marks numeric cells whose value is strictly less than that of the numeric cell directly above
 * them. onStart compares each numeric cell with its up neighbour and records 1 under the position
 * of the cell, or of each focus annotation inside it, when the comparison holds. extract returns a
 * feature only for recorded positions, and onComplete clears the map before the next document.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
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

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class CellNumberSmallerThanUpCellFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "NSTU";
    /**
     * Only positions that satisfy the comparison are stored, each with the value 1.
     */
    private Map<Position, Integer> featureMap = new TreeMap<>();

    public CellNumberSmallerThanUpCellFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> type) {
        super.onStart(document, type);

        // The loop below reads only the keys; for cell focus types, each cell maps to itself.
        Map<CellAnnotation, ?> indexCovered;

        if (CellAnnotation.class.isAssignableFrom(type)) {
            indexCovered = document.select(CellAnnotation.class)
                    .stream()
                    .collect(Collectors.toMap((a) -> a, Collections::singletonList));
        }
        else {
            indexCovered = document.indexCovered(CellAnnotation.class, type);
        }

        for (Map.Entry<CellAnnotation, ?> entry : indexCovered.entrySet()) {
            final String cellText = entry.getKey().getCoveredText().trim();
            if (Utilities.isTextNumber(cellText)) {
                // A top-row cell, or one below a non-numeric cell, gets no entry.
                final CellAnnotation cellUp = entry.getKey().getNeighborUp();
                if (cellUp != null) {
                    final String cellUpText = cellUp.getCoveredText().trim();
                    if (Utilities.isTextNumber(cellUpText)) {
                        // Conversion exceptions are swallowed and the cell is skipped.
                        try {
                            final double cellValue = Utilities.convertToNum(cellText);
                            final double cellUpValue = Utilities.convertToNum(cellUpText);
                            // The comparison is strict: 4 below 9 records 1, while 9 below 9
                            // records nothing.
                            if (cellValue < cellUpValue) {
                                if (CellAnnotation.class.isAssignableFrom(type)) {
                                    featureMap.put(Position.of(entry.getKey()), 1);
                                }
                                else {
                                    // For non-cell focus types, each annotation covered by the
                                    // cell gets the value.
                                    for (FOCUS_T focusAnnotation : document.selectCovered(type, entry.getKey())) {
                                        featureMap.put(Position.of(focusAnnotation), 1);
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        // A position not recorded in onStart gives an empty collection.
        final Integer feature = featureMap.get(Position.of(focusAnnotation));
        if (feature == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Feature(getName(), String.valueOf(feature)));
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // This resets the results so matches do not leak into the next document.
        featureMap.clear();
    }
}
