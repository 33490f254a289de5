/*
 * Marks numeric cells whose value equals the sum of the two numeric cells directly above them.
 * onStart checks each numeric cell against its up neighbour and the cell above that. For a match
 * it puts 1 into featureMap under the position of the cell, or of each focus annotation inside it.
 * extract only reads that map, so it returns a feature just for matched positions. onComplete
 * clears the map so values do not carry into the next document.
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

public class CellNumberEqualsSumOfUpTwoCellsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "NumESOUTwo";
    /**
     * Filled by onStart with 1 for matches only, and read by extract.
     */
    private Map<Position, Integer> featureMap = new TreeMap<>();

    public CellNumberEqualsSumOfUpTwoCellsFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> type) {
        super.onStart(document, type);

        // Only the key set matters. For cell focus types, each cell maps to a singleton list of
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
                // Both the up neighbour and the cell above it must exist and parse as numbers. A
                // missing or textual cell leaves no entry.
                final CellAnnotation cellUp = entry.getKey().getNeighborUp();
                if (cellUp != null) {
                    final String cellUpText = cellUp.getCoveredText().trim();
                    if (Utilities.isTextNumber(cellUpText)) {
                        final CellAnnotation cellUpTwo = cellUp.getNeighborUp();
                        if (cellUpTwo != null) {
                            final String cellUpTwoText = cellUpTwo.getCoveredText().trim();
                            if (Utilities.isTextNumber(cellUpTwoText)) {
                                // An exception from any of the three conversions is swallowed and
                                // the cell is skipped.
                                try {
                                    final double cellValue = Utilities.convertToNum(cellText);
                                    final double cellUpValue = Utilities.convertToNum(cellUpText);
                                    final double cellUpTwoValue = Utilities.convertToNum(cellUpTwoText);

                                    // A cell reading 12 with 5 above it and 7 above that gives 5 +
                                    // 7 = 12, so 1 is recorded. A cell reading 13 records nothing.
                                    // The comparison is exact.
                                    if (Double.compare(cellValue, cellUpValue + cellUpTwoValue) == 0) {
                                        if (CellAnnotation.class.isAssignableFrom(type)) {
                                            featureMap.put(Position.of(entry.getKey()), 1);
                                        }
                                        else {
                                            // For non-cell focus types, every annotation covered
                                            // by the matching cell gets the value.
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
        }
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        // No entry means no match or an incomplete chain, and both give an empty collection.
        final Integer feature = featureMap.get(Position.of(focusAnnotation));
        if (feature == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Feature(getName(), String.valueOf(feature)));
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // This clears the per-document results after the base class has finished.
        featureMap.clear();
    }
}
