/*
 * Marks numeric cells whose value equals that of the numeric cell directly above them. onStart
 * compares each numeric cell with its up neighbour and records 1 for a match under the position of
 * the cell, or of each focus annotation it covers. extract looks the position up and returns
 * nothing for unrecorded positions, and onComplete clears the map between documents.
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

public class CellNumberEqualsUpCellFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "NEUCell";
    /**
     * Only matches are stored, always with the value 1.
     */
    private Map<Position, Integer> featureMap = new TreeMap<>();

    public CellNumberEqualsUpCellFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> type) {
        super.onStart(document, type);

        // The loop reads only the keys; for cell focus types, each cell maps to itself in a
        // singleton list.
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
                // A cell in the top row has no up neighbour and gets no entry.
                final CellAnnotation cellUp = entry.getKey().getNeighborUp();
                if (cellUp != null) {
                    final String cellUpText = cellUp.getCoveredText().trim();
                    if (Utilities.isTextNumber(cellUpText)) {
                        // A conversion exception is swallowed and leaves the cell unrecorded.
                        try {
                            final double cellValue = Utilities.convertToNum(cellText);
                            final double cellUpValue = Utilities.convertToNum(cellUpText);
                            // Two cells reading 8 and 8 record 1, while 8 below 8.5 records
                            // nothing. Only the single cell directly above is considered.
                            if (Double.compare(cellValue, cellUpValue) == 0) {
                                if (CellAnnotation.class.isAssignableFrom(type)) {
                                    featureMap.put(Position.of(entry.getKey()), 1);
                                }
                                else {
                                    // For non-cell focus types, each annotation covered by the
                                    // matching cell is marked.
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
        // This empties the results so the next document starts fresh.
        featureMap.clear();
    }
}
