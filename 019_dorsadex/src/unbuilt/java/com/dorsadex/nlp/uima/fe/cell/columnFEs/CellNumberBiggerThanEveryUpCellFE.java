/*
 * Marks each numeric cell with 1 when its value is strictly greater than every numeric cell above
 * it in the same column, and 0 otherwise. onStart computes all values for the document up front
 * into featureMap, extract looks the focus position up there, and onComplete clears the map
 * between documents. Cells whose own text is not numeric get no entry, so extract returns no
 * feature for them.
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

public class CellNumberBiggerThanEveryUpCellFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "NBTEU";

    private Map<Position, Integer> featureMap = new TreeMap<>();

    public CellNumberBiggerThanEveryUpCellFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> focusClass) {
        super.onStart(document, focusClass);

        final Map<? extends Annotation, ?> map;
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

            // Starts true, so a cell with no numeric cells above it, such as the top of a column,
            // counts as bigger and gets 1.
            boolean value = true;

            CellAnnotation upCell = cell.getNeighborUp();

            // Walks upward through all neighbours, skipping non-numeric ones rather than stopping
            // at them, and stops early at the first numeric cell that is greater or equal. Example
            // with a column "5", "abc", "3", "9": for "9" the walk sees 3 then 5, both smaller, so
            // 1; for "3" it skips "abc", meets 5, and 3 <= 5 gives 0.
            while (upCell != null) {
                final String upCellText = upCell.getCoveredText().trim();
                if (!Utilities.isTextNumber(upCellText)) {
                    upCell = upCell.getNeighborUp();
                    continue;
                }

                // A conversion failure is ignored, so that up cell is treated as if it were
                // smaller and the walk goes on upward.
                try {
                    if (Utilities.convertToNum(curCellText) <= Utilities.convertToNum(upCellText)) {
                        value = false;
                        break;
                    }
                } catch (Exception ignored) {
                }

                upCell = upCell.getNeighborUp();
            }

            if (CellAnnotation.class.isAssignableFrom(focusClass)) {
                featureMap.put(Position.of(cell), value ? 1 : 0);
            } else {
                for (Annotation annotation : document.selectCovered(focusClass, cell)) {
                    featureMap.put(Position.of(annotation), value ? 1 : 0);
                }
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
