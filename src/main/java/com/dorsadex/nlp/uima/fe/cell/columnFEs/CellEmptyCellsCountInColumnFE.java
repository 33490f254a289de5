/*
 * Counts the blank cells in a cell's column and turns a count of n into n binary features,
 * suffixed 1 through n. onStart walks each cell's column through its up and down neighbor links
 * and counts cells whose text is null or whitespace. It stores the count by Position, either for
 * the cell or for each focus annotation the cell covers. extract expands the stored count into
 * features, and onComplete clears the map. The SDK extract repeats the count over the cells of the
 * element's table, stepping with FeatureExtractorsUtils.getNeighbor.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Counts the empty cells in the column of the current cell and produces a feature for every count
 * from 1 up to that number.
 */
@DependsOn({Cell.class, Table.class})
public class CellEmptyCellsCountInColumnFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "EmptyCellCountGreaterEquals_";

    // Holds the blank-cell count for each focus Position; onStart fills it, extract reads it and
    // onComplete empties it.
    private Map<Position, Integer> featureMap;

    public CellEmptyCellsCountInColumnFE() {
        super(FEATURE_NAME);
        featureMap = new TreeMap<>();
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass) {
        super.onStart(doc, focusClass);

        // With a cell focus, each cell maps to itself; otherwise each cell maps to the annotations
        // it covers, and only the keys are used below.
        Map<CellAnnotation, Collection<FOCUS_T>> cellMap = CellAnnotation.class.isAssignableFrom(focusClass)
                ? (Map<CellAnnotation, Collection<FOCUS_T>>) (Map) doc.select(CellAnnotation.class).stream()
                        .collect(Collectors.toMap(cell -> cell, Collections::singletonList))
                : (Map<CellAnnotation, Collection<FOCUS_T>>) (Map) doc.indexCovered(CellAnnotation.class, focusClass);

        for (Map.Entry<CellAnnotation, Collection<FOCUS_T>> mapEntry : cellMap.entrySet()) {
            CellAnnotation cell = mapEntry.getKey();
            if (cell == null) {
                continue;
            }

            // Unlike the other column extractors here, this code does not skip cells without a
            // table; the count follows neighbor links alone.
            int emptyCellsCount = 0;
            // Collecting the values from the column starting with the current cell and going up.
            CellAnnotation currentCell = cell;
            // The upward walk starts at the cell itself and the downward walk starts one below it,
            // so the cell is counted exactly once.
            while (currentCell != null) {
                emptyCellsCount = countEmptyCell(emptyCellsCount, currentCell);
                currentCell = currentCell.getNeighborUp();
            }

            // Collecting the values from the column starting from the cell that is below the current one.
            if (cell.getNeighborDown() != null) {
                currentCell = cell.getNeighborDown();
                while (currentCell != null) {
                    emptyCellsCount = countEmptyCell(emptyCellsCount, currentCell);
                    currentCell = currentCell.getNeighborDown();
                }
            }

            // Filling in the feature map
            if (CellAnnotation.class.isAssignableFrom(focusClass)) {
                // Each cell in the map is a key of its own, so a column is walked again for every
                // one of its cells.
                featureMap.put(Position.of(cell), emptyCellsCount);
            } else {
                List<FOCUS_T> coveredAnnotations = (List<FOCUS_T>) (List) doc.selectCovered(focusClass, cell);
                for (FOCUS_T coveredAnnotation: coveredAnnotations) {
                    featureMap.put(Position.of(coveredAnnotation), emptyCellsCount);
                }
            }
        }
    }

    // Returns the same cell index that onStart builds at its start, in raw-typed form.
    private static Map indexCells(Document doc, Class focusClass) {
        return CellAnnotation.class.isAssignableFrom(focusClass)
                ? (Map) doc.select(CellAnnotation.class).stream()
                        .collect(Collectors.toMap(cell -> cell, Collections::singletonList))
                : doc.indexCovered(CellAnnotation.class, focusClass);
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T focusAnnotation)
            throws FeatureExtractorException {
        // A cell with a count of 0 has an entry but yields an empty list, just like an annotation
        // with no entry.
        Integer emptyCellCountValue = featureMap.get(Position.of(focusAnnotation));
        List<Feature> features = new ArrayList<>();
        if (emptyCellCountValue == null) {
            return Collections.emptyList();
        }
        // Example: a count of 3 gives EmptyCellCountGreaterEquals_1, _2 and _3, each with value
        // "1".
        for (int i = 1; i <= emptyCellCountValue; i++) {
            features.add(new Feature(this.getName() + String.valueOf(i), "1"));
        }
        return features;
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }

    // Returns the count plus one when the text is null or only whitespace. Incrementing the
    // parameter changes only the local copy, so callers must use the returned value.
    private static Integer countEmptyCell(Integer firstValue, CellAnnotation currentCell) {
        String cellText = currentCell.getCoveredText();
        if (cellText == null || cellText.trim().isEmpty()) {
            firstValue++;
        }
        return firstValue;
    }

    /**
     * The same features for the cell of an SDK element: the blank cells met going up from the
     * cell (itself included) and down from it, while the column of its table has a cell there.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        if (cell == null) {
            return Collections.emptyList();
        }
        // Neighbors are looked up within this list of the cell's table cells.
        List<Cell> tableCells = ElementExtractorUtil.findTableCells(document, cell);
        int emptyCellsCount = 0;
        for (int step : new int[]{-1, 1}) {
            // The -1 pass starts on the cell itself, and the +1 pass starts one step away from it,
            // so the focus cell is counted once.
            Cell currentCell = step < 0 ? cell : FeatureExtractorsUtils.getNeighbor(tableCells, cell, 1, 0);
            while (currentCell != null) {
                // isBlank is true for null, empty and whitespace-only text, the same cases
                // countEmptyCell counts.
                emptyCellsCount += StringUtils.isBlank(currentCell.getText()) ? 1 : 0;
                currentCell = FeatureExtractorsUtils.getNeighbor(tableCells, currentCell, step, 0);
            }
        }
        List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> features = new ArrayList<>();
        for (int i = 1; i <= emptyCellsCount; i++) {
            // Uses the same suffixes as the UIMA path, with "=1" in the name, for example
            // EmptyCellCountGreaterEquals_2=1.
            features.add(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(this.getName() + i + "=1", 1));
        }
        return features;
    }
}
