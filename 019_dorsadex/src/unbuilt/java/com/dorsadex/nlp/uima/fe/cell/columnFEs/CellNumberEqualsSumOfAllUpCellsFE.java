/*
 * Marks numeric cells whose value equals the sum of every numeric cell above them in the same
 * column. onStart computes that sum for each numeric cell by following up-neighbour links to the
 * top of the column. On a match it records 1 under the position of the cell, or of each focus
 * annotation inside it, and it never records 0. extract reports whatever was recorded, and
 * onComplete clears the map before the next document.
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

public class CellNumberEqualsSumOfAllUpCellsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "NumESOAllU";
    /**
     * Holds only the value 1, and a position absent from it yields no feature at all.
     */
    private Map<Position, Integer> featureMap = new TreeMap<>();

    public CellNumberEqualsSumOfAllUpCellsFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> type) {
        super.onStart(document, type);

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
            final String cellTest = entry.getKey().getCoveredText().trim();
            if (Utilities.isTextNumber(cellTest)) {
                // Only NumberFormatException from the conversions is caught; it drops the current
                // cell without recording anything.
                try {
                    final double cellValue = Utilities.convertToNum(cellTest);
                    // Non-numeric cells are skipped but still walked through. With 3, "n/a" and 7
                    // above a cell reading 10, the sum is 10 and the cell matches. A cell with no
                    // up neighbour keeps a sum of 0, so a top-row cell reading 0 matches.
                    CellAnnotation cell = entry.getKey().getNeighborUp();
                    double cellSumValue = 0;
                    // The null check inside the body lets the loop run once with no effect when
                    // there is no up neighbour at all.
                    do {
                        if (cell != null) {
                            final String cellText = cell.getCoveredText().trim();
                            if (Utilities.isTextNumber(cellText)) {
                                final double value = Utilities.convertToNum(cellText);
                                cellSumValue += value;
                            }
                            cell = cell.getNeighborUp();
                        }
                    }
                    while (cell != null);

                    // The comparison is exact, so a sum of fractional doubles must equal the
                    // cell's value bit for bit.
                    if (Double.compare(cellValue, cellSumValue) == 0) {
                        if (CellAnnotation.class.isAssignableFrom(type)) {
                            featureMap.put(Position.of(entry.getKey()), 1);
                        }
                        else {
                            // For non-cell focus types, every annotation covered by the matching
                            // cell is marked.
                            for (FOCUS_T focusAnnotation : document.selectCovered(type, entry.getKey())) {
                                featureMap.put(Position.of(focusAnnotation), 1);
                            }
                        }
                    }
                } catch (NumberFormatException ignore) {
                }

            }
        }
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        // A position not filled in during onStart gives an empty collection.
        final Integer feature = featureMap.get(Position.of(focusAnnotation));
        if (feature == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Feature(getName(), String.valueOf(feature)));
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // This stops matches from one document surviving into the next.
        featureMap.clear();
    }
}
