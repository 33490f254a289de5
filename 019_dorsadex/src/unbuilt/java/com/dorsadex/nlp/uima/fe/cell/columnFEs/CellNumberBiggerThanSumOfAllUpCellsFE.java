/*
 * Marks each numeric cell with 1 when its value is strictly greater than the sum of all numeric
 * cells above it in its column, and 0 otherwise. onStart fills featureMap for the whole document
 * before any extract call, extract reads the focus position from it, and onComplete empties it so
 * one document's values do not carry into the next. putFeatureValue decides whether a value is
 * stored under the cell itself or under each focus annotation inside it.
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

public class CellNumberBiggerThanSumOfAllUpCellsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "NBTSOAUC";

    private Map<Position, Integer> featureMap = new TreeMap<>();

    public CellNumberBiggerThanSumOfAllUpCellsFE() {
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

            // The sum starts at zero, so the topmost numeric cell is compared against 0: a
            // positive value gives 1, while "0" or a negative value gives 0.
            double upCellsSum = 0d;
            CellAnnotation upCell = cell.getNeighborUp();

            while (upCell != null) {
                final String upCellText = upCell.getCoveredText().trim();
                if (!Utilities.isTextNumber(upCellText)) {
                    upCell = upCell.getNeighborUp();
                    continue;
                }

                // Non-numeric up cells are skipped, and an up cell whose conversion fails adds
                // nothing to the sum. Example with a column "4", "x", "6", "11": for "11" the sum
                // is 6 + 4 = 10, and 11 > 10 gives 1.
                try {
                    upCellsSum += Utilities.convertToNum(upCellText);
                } catch (Exception ignored) {
                }

                upCell = upCell.getNeighborUp();
            }

            // If the current cell's own text fails to convert, no entry is written and extract
            // returns no feature for it.
            try {
                final double curCellValue = Utilities.convertToNum(curCellText);
                putFeatureValue(document, focusClass, cell, curCellValue > upCellsSum ? 1 : 0);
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

    private void putFeatureValue(Document document, Class<FOCUS_T> focusClass, CellAnnotation cell, int val) {
        if (CellAnnotation.class.isAssignableFrom(focusClass)) {
            featureMap.put(Position.of(cell), val);
        } else {
            for (Annotation annotation : document.selectCovered(focusClass, cell)) {
                featureMap.put(Position.of(annotation), val);
            }
        }
    }
}
