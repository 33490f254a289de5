/*
 * Marks numeric cells whose value is strictly less than that of the numeric cell directly below
 * them. onStart compares each numeric cell with its down neighbour and stores 1 under the position
 * of the cell, or of every focus annotation it covers, when the comparison holds. extract returns
 * a feature only for those positions, and onComplete clears the map so the next document starts
 * empty.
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

public class CellNumberSmallerThanDownCellFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "NSTD";
    /**
     * Holds 1 for positions whose cell is smaller than the cell below, and nothing else.
     */
    private Map<Position, Integer> featureMap = new TreeMap<>();

    public CellNumberSmallerThanDownCellFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> type) {
        super.onStart(document, type);

        // Only the keys are used; for cell focus types, each cell maps to a singleton list of
        // itself.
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
                // A cell in the last row, or one above a non-numeric cell, gets no entry.
                final CellAnnotation cellDown = entry.getKey().getNeighborDown();
                if (cellDown != null) {
                    final String cellDownText = cellDown.getCoveredText().trim();
                    if (Utilities.isTextNumber(cellDownText)) {
                        // Conversion exceptions are swallowed, which leaves the cell unrecorded.
                        try {
                            final double cellValue = Utilities.convertToNum(cellText);
                            final double cellDownValue = Utilities.convertToNum(cellDownText);
                            // The comparison is strict: 3 above 5 records 1, while 5 above 5 and 7
                            // above 5 record nothing.
                            if (cellValue < cellDownValue) {
                                if (CellAnnotation.class.isAssignableFrom(type)) {
                                    featureMap.put(Position.of(entry.getKey()), 1);
                                }
                                else {
                                    // For non-cell focus types, every annotation covered by the
                                    // cell is marked.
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
        // A position not recorded during onStart yields an empty collection.
        final Integer feature = featureMap.get(Position.of(focusAnnotation));
        if (feature == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Feature(getName(), String.valueOf(feature)));
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // This clears the per-document state after the base class hook runs.
        featureMap.clear();
    }
}
