/*
 * Gives each annotation inside a table cell the number of columns between its cell and the table's
 * largest column number, as a string. onStart computes this for every table cell and stores it by
 * Position, either for the cell or for each focus annotation the cell covers. extract reads the
 * stored string, and onComplete empties the map. The SDK extract recomputes the distance directly
 * from column indexes and puts it in the feature name.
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
 * Calculates distance to the last column in the table from the current one where the focus annotation is located.
 */
@DependsOn({Cell.class, Table.class})
public class CellColumnNumToLastFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "CCNTLt";

    public CellColumnNumToLastFE() {
        super(FEATURE_NAME);
    }

    // Holds the distance string for each focus Position; it is filled for one document at a time.
    private Map<Position, String> featureMap = new TreeMap<>();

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
            TableAnnotation table = cell.getTable();
            // A cell with no table gets no entry, so extract produces nothing for it.
            if (table == null) {
                continue;
            }
            // Takes the largest column number over all cells covered by the table, or 0 when it
            // covers none.
            int maxColumnNumber = JCasUtil.selectCovered(CellAnnotation.class, table).stream()
                    .mapToInt(CellAnnotation::getColumnNumber)
                    .max().orElse(0);
            int cellColumnNumber = cell.getColumnNumber();
            // Raising the maximum to the cell's own number keeps the distance from going negative.
            if (maxColumnNumber < cellColumnNumber) {
                maxColumnNumber = cellColumnNumber;
            }
            // Example: a largest column of 5 and a cell column of 2 give "3"; a cell in the last
            // column gives "0".
            String columnsToLast = String.valueOf(maxColumnNumber - cellColumnNumber);
            if (CellAnnotation.class.isAssignableFrom(focusClass)) {
                featureMap.put(Position.of(cell), columnsToLast);
            } else {
                // An annotation covered by several cells keeps the value of the cell processed
                // last.
                List<FOCUS_T> coveredAnnotations = (List<FOCUS_T>) (List) doc.selectCovered(focusClass, cell);
                for (FOCUS_T coveredAnnotation : coveredAnnotations) {
                    featureMap.put(Position.of(coveredAnnotation), columnsToLast);
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T focusAnnotation)
            throws FeatureExtractorException {
        // The stored value is already a string. A miss means the annotation was outside every
        // table cell when onStart ran.
        String colNumToLastTest = featureMap.get(Position.of(focusAnnotation));
        if (colNumToLastTest != null) {
            return Collections.singletonList(new Feature(getName(), String.valueOf(colNumToLastTest)));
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
     * The same distance for the cell of an SDK element, from the column indexes of its table.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        Table table = cell == null ? null : FeatureExtractorsUtils.getFocusTable(document, cell);
        if (table == null) {
            return Collections.emptyList();
        }
        int cellColumnNumber = cell.getColumnIndex();
        // Takes the same maximum as onStart, over the SDK cells covered by the table, and never
        // lets it fall below the cell's own index.
        int maxColumnNumber = Math.max(cellColumnNumber, document.findCovered(Cell.class, table).stream()
                .mapToInt(Cell::getColumnIndex)
                .max().orElse(0));
        // Example: column indexes 0 to 4 and a cell index of 1 give the feature name CCNTLt=3,
        // paired with 1.
        return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + (maxColumnNumber - cellColumnNumber), 1));
    }
}
