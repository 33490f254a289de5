/*
 * Marks numeric table cells whose value equals the absolute difference of the two numeric cells
 * directly below them in the same column. onStart visits each cell once, runs the comparison and
 * stores 1 or 0 in featureMap under the position of the cell, or of each focus annotation the cell
 * covers. extract only looks that position up, and onComplete empties the map. onStart must
 * therefore run for a document before extract is called on it.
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

public class CellNumberEqualsMinusOfDownTwoCellsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "NumEMODTwo";
    /**
     * Maps a position to 1 (match) or 0 (no match). A position with no entry had an incomplete or
     * non-numeric chain of three cells, so it gets no feature rather than 0.
     */
    private Map<Position, Integer> featureMap = new TreeMap<>();

    public CellNumberEqualsMinusOfDownTwoCellsFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> type) {
        super.onStart(document, type);

        // Only the keys are used by the loop below. When the focus type is itself a cell, each
        // cell is mapped to a singleton list of itself just to give the same key set.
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
                // The cell itself, its down neighbour and the cell below that must all exist and
                // hold numeric text. Any gap leaves the cell without an entry.
                final CellAnnotation cellDown = entry.getKey().getNeighborDown();
                if (cellDown != null) {
                    final String cellDownText = cellDown.getCoveredText().trim();
                    if (Utilities.isTextNumber(cellDownText)) {
                        final CellAnnotation cellDownTwo = cellDown.getNeighborDown();
                        if (cellDownTwo != null) {
                            final String cellDownTwoText = cellDownTwo.getCoveredText().trim();
                            if (Utilities.isTextNumber(cellDownTwoText)) {
                                try {
                                    // If any of the three conversions throws, the exception is
                                    // swallowed and the cell is left without an entry.
                                    final double cellValue = Utilities.convertToNum(cellText);
                                    final double cellDownValue = Utilities.convertToNum(cellDownText);
                                    final double cellDownTwoValue = Utilities.convertToNum(cellDownTwoText);
                                    // Because of abs, the order of the two lower cells does not
                                    // matter. For 5 above 12 above 7, |7 - 12| = 5 and 1 is
                                    // recorded; a top value of 4 records 0. The comparison is
                                    // exact, with no tolerance.
                                    if (Double.compare(cellValue, Math.abs(cellDownTwoValue - cellDownValue)) == 0) {
                                        recordFeature(document, type, entry.getKey(), 1);
                                    }
                                    else {
                                        recordFeature(document, type, entry.getKey(), 0);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        // The lookup is by position, so the focus annotation must sit at a position that was
        // recorded during onStart.
        final Integer feature = featureMap.get(Position.of(focusAnnotation));
        if (feature == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Feature(getName(), String.valueOf(feature)));
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }
    
    /**
     * For cell focus types the value goes under the cell's own position. Otherwise every focus
     * annotation covered by the cell gets the same value under its own position.
     */
    private void recordFeature(Document document, Class<FOCUS_T> type, CellAnnotation annotation, int featureValue) {
        if (CellAnnotation.class.isAssignableFrom(type)) {
            featureMap.put(Position.of(annotation), featureValue);
            return;
        }
        for (FOCUS_T focusAnnotation : document.selectCovered(type, annotation)) {
            featureMap.put(Position.of(focusAnnotation), featureValue);
        }
    }
}
