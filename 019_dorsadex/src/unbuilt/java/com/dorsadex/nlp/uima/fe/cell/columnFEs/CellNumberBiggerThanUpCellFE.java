/*
 * Flags numeric cells whose value is strictly greater than that of the cell directly above them.
 * onStart precomputes the flags for every cell of the document into featureMap, extract only looks
 * the focus position up, and onComplete clears the map, so each document needs its own onStart
 * before extraction. A qualifying cell gets the value 1; every other case stores nothing, and
 * extract then returns an empty list.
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
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class CellNumberBiggerThanUpCellFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "NBTU";

    private Map<Position, Integer> featureMap = new TreeMap<>();

    public CellNumberBiggerThanUpCellFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> focusClass) {
        super.onStart(document, focusClass);

        final Map<? extends Annotation, ?> map;
        // For a cell focus type each cell maps to itself; for any other focus type the cells are
        // indexed to the focus annotations they cover, and only the keys are used.
        if (CellAnnotation.class.isAssignableFrom(focusClass)) {
            map = document.select(CellAnnotation.class).stream().collect(Collectors.toMap(Function.identity(), Collections::singletonList));
        } else {
            map = document.indexCovered(CellAnnotation.class, focusClass);
        }

        for (Map.Entry<? extends Annotation, ?> entry : map.entrySet()) {
            final CellAnnotation cell = (CellAnnotation) entry.getKey();

            final String curCellText = cell.getCoveredText().trim();
            if (!Utilities.isTextNumber(curCellText)) {
                continue;
            }

            // The top cell of a column has no up neighbour and is skipped.
            final CellAnnotation upCell = cell.getNeighborUp();

            if (upCell == null) {
                continue;
            }

            final String upCellText = upCell.getCoveredText().trim();
            if (!Utilities.isTextNumber(upCellText)) {
                continue;
            }

            try {
                // Example: "15" with "9" above it gives 15 > 9 and stores 1; "9" with "15" above
                // it stores nothing. A failing conversion is swallowed, leaving the cell without a
                // feature.
                final boolean value = Utilities.convertToNum(curCellText) > Utilities.convertToNum(upCellText);

                if (value) {
                    if (CellAnnotation.class.isAssignableFrom(focusClass)) {
                        featureMap.put(Position.of(cell), 1);
                    } else {
                        for (Annotation annotation : document.selectCovered(focusClass, cell)) {
                            featureMap.put(Position.of(annotation), 1);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
        final Integer val = featureMap.get(Position.of(focus));
        if (val == null) {
            return Collections.emptyList();
        }

        return Collections.singletonList(new Feature(getName(), String.valueOf(val)));
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }
}
