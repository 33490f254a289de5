/*
 * Gives each annotation inside a table cell a value: the cell's column number divided by the
 * largest column number in that table, rounded half up to one decimal and kept as a string. On the
 * UIMA path, onStart computes this for every table cell and stores it by Position, either for the
 * cell itself or for each focus annotation the cell covers. extract reads the stored value back,
 * and onComplete clears the map between documents. The SDK extract computes the same ratio on
 * demand from column indexes and writes it into the feature name.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Produces the column number as the portion of the last column number in the table.
 */
@DependsOn({Cell.class, Table.class})
public class CellColumnNumToFirstPortionFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "CellColNumToFirstPortion";

    public CellColumnNumToFirstPortionFE() {
        super(FEATURE_NAME);
    }

    // Holds the portion string for each focus Position; it is valid only between onStart and
    // onComplete of one document.
    private Map<Position, String> featureMap = new TreeMap<>();

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass) {
        super.onStart(doc, focusClass);
        // With a cell focus, each cell maps to itself; with other focus types, each cell maps to
        // the annotations it covers. Only the keys are used below.
        Map<CellAnnotation, Collection<FOCUS_T>> cellMap = CellAnnotation.class.isAssignableFrom(focusClass)
                ? (Map<CellAnnotation, Collection<FOCUS_T>>) (Map) doc.select(CellAnnotation.class).stream()
                        .collect(Collectors.toMap(cell -> cell, Collections::singletonList))
                : (Map<CellAnnotation, Collection<FOCUS_T>>) (Map) doc.indexCovered(CellAnnotation.class, focusClass);
        for (Map.Entry<CellAnnotation, Collection<FOCUS_T>> mapEntry : cellMap.entrySet()) {
            CellAnnotation cell = mapEntry.getKey();
            double portion = 0d;
            TableAnnotation parentTable = cell.getTable();
            // A cell outside a table gets no entry, so extract returns nothing for it.
            if (parentTable == null) { continue; }
            // Scans every cell covered by the table, not just this column, to find the table's
            // largest column number. The scan is repeated for each cell of the table.
            List<CellAnnotation> colCells = JCasUtil.selectCovered(CellAnnotation.class, parentTable);
            int maxColumnNumber = 0;
            for (CellAnnotation colCell : colCells) {
                if (colCell.getColumnNumber() > maxColumnNumber) {
                    maxColumnNumber = colCell.getColumnNumber();
                }
            }
            int cellColumnNumber = cell.getColumnNumber();
            // Raising the maximum to the cell's own number keeps the ratio at or below 1, even
            // when the scan did not include this cell.
            if (maxColumnNumber < cellColumnNumber) {
                maxColumnNumber = cellColumnNumber;
            }
            // A zero maximum leaves the portion at 0 instead of dividing by zero.
            if (maxColumnNumber > 0) {
                portion = (double) cellColumnNumber / maxColumnNumber;
            }
            // Example: column 2 of a table whose largest column is 3 gives 0.666…, stored as
            // "0.7"; column 3 of 3 gives "1.0"; a portion of 0 gives "0.0".
            String cellPortion = BigDecimal.valueOf(portion).setScale(1, RoundingMode.HALF_UP).toString();
            if (CellAnnotation.class.isAssignableFrom(focusClass)) {
                featureMap.put(Position.of(cell), cellPortion);
            } else {
                // An annotation covered by more than one cell keeps the value of whichever cell is
                // processed last, because each put overwrites.
                List<FOCUS_T> coveredAnnotations = (List<FOCUS_T>) (List) doc.selectCovered(focusClass, cell);
                for (FOCUS_T coveredAnnotation : coveredAnnotations) {
                    featureMap.put(Position.of(coveredAnnotation), cellPortion);
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T focusAnnotation)
            throws FeatureExtractorException {
        String cellPortion = featureMap.get(Position.of(focusAnnotation));
        if (cellPortion != null) {
            return Collections.singletonList(new Feature(getName(), cellPortion));
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }

    /**
     * The same portion for the cell of an SDK element, from the column indexes of its table.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        Table table = cell == null ? null : FeatureExtractorsUtils.getFocusTable(document, cell);
        if (table == null) {
            return Collections.emptyList();
        }
        int cellColumnNumber = cell.getColumnIndex();
        // Math.max with the cell's own index does the same job as the raise in onStart, and
        // orElse(0) covers a table with no covered cells.
        int maxColumnNumber = Math.max(cellColumnNumber, document.findCovered(Cell.class, table).stream()
                .mapToInt(Cell::getColumnIndex)
                .max().orElse(0));
        double portion = maxColumnNumber > 0 ? (double) cellColumnNumber / maxColumnNumber : 0d;
        String cellPortion = BigDecimal.valueOf(portion).setScale(1, RoundingMode.HALF_UP).toString();
        // The rounded value goes into the feature name, for example CellColNumToFirstPortion=0.7,
        // paired with 1.
        return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + cellPortion, 1));
    }
}
