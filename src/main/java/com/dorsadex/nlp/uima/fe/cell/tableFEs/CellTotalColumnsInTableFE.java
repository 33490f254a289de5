/*
 * Reports how many columns the table around an element has, in two forms. The legacy extract over
 * UIMA annotations counts cells row by row and returns a cleartk feature whose value is that
 * count. The element form builds a "TotalColumnsInTable=n" feature of weight 1 once per table at
 * document start, keeps it in a map that extract reads and onDocumentComplete clears. The two can
 * differ, since one counts cells in the widest row and the other uses the highest column index.
 */
package com.dorsadex.nlp.uima.fe.cell.tableFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;

@DependsOn({Table.class, Cell.class})
@FeatureName(CellTotalColumnsInTableFE.FEATURE_NAME)
public class CellTotalColumnsInTableFE<T extends Element> extends BaseFeatureExtractor<Annotation> implements FeatureExtractor<T> {

    public static final String FEATURE_NAME = "TotalColumnsInTable";

    public CellTotalColumnsInTableFE() {
        super(FEATURE_NAME);
    }

    /**
     * The legacy form, for callers that count it over tables in a ContextFE: the largest number of
     * cells in one row of the table of the focus annotation, 0 for a table without rows.
     */
    @Override
    public Collection<org.cleartk.ml.Feature> extract(com.dorsadex.vds.nlp.fe.Document document, Annotation focusAnnotation) {
        TableAnnotation table = SingleCoveringAnnotationCache.getFocusTable(document.getJCas(), focusAnnotation);
        if (table == null) return Collections.emptyList();

        int totColumns = 0;
        for (RowAnnotation row : JCasUtil.selectCovered(RowAnnotation.class, table)) {
            // Math.max keeps the widest row, so rows with 2, 5 and 3 cells give 5.
            totColumns = Math.max(totColumns, JCasUtil.selectCovered(CellAnnotation.class, row).size());
        }
        // Unlike the element form, the count is carried as the feature's value under getName(),
        // with no "=n" suffix in the name.
        return Collections.singletonList(new org.cleartk.ml.Feature(getName(), totColumns));
    }

    private transient Map<Table, Feature> featurePerTable;

    @OnInit
    public void onInit(CacheBuilder cacheBuilder, Class<T> elementClass) {
        // The map is created only here, so onInit has to run before onDocumentStart and extract
        // touch it.
        this.featurePerTable = new HashMap<>();

        cacheBuilder.covering(Table.class, elementClass);
        cacheBuilder.covered(Table.class, elementClass);
        cacheBuilder.covered(Cell.class, Table.class);
    }

    @OnDocumentStart
    public void onDocumentStart(Document document, Class<T> elementClass) {
        document.findAll(Table.class).forEach(table -> {
            List<Cell> cells = document.findCovered(Cell.class, table);
            // Tables without cells get no map entry, so extract returns nothing for elements
            // inside them.
            if (!cells.isEmpty()) {
                // The column count is the highest column index plus one, so cells at indexes 0, 1
                // and 3 give 4 even with no cell at index 2.
                Integer cellTotalColumnsInTable = cells.stream()
                        .map(Cell::getColumnIndex)
                        .max(Integer::compareTo)
                        .orElse(0) + 1;
                featurePerTable.put(table, new Feature(FEATURE_NAME + "=" + cellTotalColumnsInTable, 1));
            }
        });
    }

    @Override
    public Collection<Feature> extract(Document document, T element) {
        Table focusTable = FeatureExtractorsUtils.getFocusTable(document, element);
        // Elements outside any table, or in a table without cells, get an empty list.
        return focusTable != null && featurePerTable.containsKey(focusTable)
                ? Collections.singletonList(featurePerTable.get(focusTable))
                : Collections.emptyList();
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        featurePerTable.clear();
    }
}
