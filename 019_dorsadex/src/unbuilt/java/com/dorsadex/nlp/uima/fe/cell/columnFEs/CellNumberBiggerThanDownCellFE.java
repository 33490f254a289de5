/*
 * Flags numeric table cells whose value is strictly greater than the numeric value of the cell
 * directly below them. onStart must run before extract: it goes through every cell of the document
 * and fills featureMap with a 1 for each qualifying cell, or for each focus annotation that cell
 * covers. extract only looks the focus position up in that map, and onComplete clears it so one
 * document's results are not served for the next. Only positives are stored, so a cell that is not
 * bigger, or is not numeric, yields no feature rather than a 0.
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

public class CellNumberBiggerThanDownCellFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "NBTD";

    /**
     * Keyed by Position in a TreeMap, so annotations with equal positions share one entry; this
     * class only ever stores the value 1.
     */
    private Map<Position, Integer> featureMap = new TreeMap<>();

    public CellNumberBiggerThanDownCellFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> focusClass) {
        super.onStart(document, focusClass);

        final Map<? extends Annotation, ?> map;
        // When the focus type is itself a cell, each cell maps to itself; otherwise cells are
        // indexed to the focus annotations they cover. Only the keys are read below.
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

            final CellAnnotation downCell = cell.getNeighborDown();
            if (downCell == null) {
                continue;
            }

            final String downCellText = downCell.getCoveredText().trim();
            if (!Utilities.isTextNumber(downCellText)) {
                continue;
            }

            try {
                // Example: cell "12" above "7" gives 12 > 7, so 1 is stored; "7" above "7" stores
                // nothing. A conversion failure is swallowed and the cell is left without a
                // feature.
                final boolean value = Utilities.convertToNum(curCellText) > Utilities.convertToNum(downCellText);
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
