/*
 * Flags a numeric cell with 1 when its value is strictly greater than the sum of the two cells
 * directly above it in its column. onStart computes the flags for the whole document into
 * featureMap, extract reads the focus position from it, and onComplete clears it, so onStart must
 * run for each document before extract. Only positives are stored, so a false result, a missing or
 * non-numeric neighbour, or a conversion failure all lead to no feature at all.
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

public class CellNumberBiggerThanSumOfUpTwoCellsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "NumberBiggerThanSumOfUpperTwo";

    /**
     * TreeMap keyed by Position; annotations with equal positions share one entry.
     */
    private Map<Position, Integer> featureMap = new TreeMap<>();

    public CellNumberBiggerThanSumOfUpTwoCellsFE() {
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

            // Only the two immediate neighbours count; a non-numeric cell in either place is not
            // skipped over but ends the check for this cell.
            final CellAnnotation upCell = cell.getNeighborUp();
            if (upCell == null) {
                continue;
            }

            final String upCellText = upCell.getCoveredText().trim();
            if (!Utilities.isTextNumber(upCellText)) {
                continue;
            }

            final CellAnnotation upTwoCell = upCell.getNeighborUp();
            if (upTwoCell == null) {
                continue;
            }

            final String upTwoCellText = upTwoCell.getCoveredText().trim();
            if (!Utilities.isTextNumber(upTwoCellText)) {
                continue;
            }

            try {
                // Example with a column "3", "4", "8": for "8" the sum is 4 + 3 = 7 and 8 > 7, so
                // 1 is stored; had the bottom cell been "7", 7 > 7 is false and nothing is stored.
                final boolean value = Utilities.convertToNum(curCellText) > Utilities.convertToNum(upCellText) + Utilities.convertToNum(upTwoCellText);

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
