package com.dorsadex.nlp.uima.fe.cell.tableFEs;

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

@DependsOn({Table.class, Cell.class})
@FeatureName(CellTotalColumnsInTableFE.FEATURE_NAME)
public class CellTotalColumnsInTableFE<T extends Element> implements FeatureExtractor<T> {

    public static final String FEATURE_NAME = "TotalColumnsInTable";

    private transient Map<Table, Feature> featurePerTable;

    @OnInit
    public void onInit(CacheBuilder cacheBuilder, Class<T> elementClass) {
        this.featurePerTable = new HashMap<>();

        cacheBuilder.covering(Table.class, elementClass);
        cacheBuilder.covered(Table.class, elementClass);
        cacheBuilder.covered(Cell.class, Table.class);
    }

    @OnDocumentStart
    public void onDocumentStart(Document document, Class<T> elementClass) {
        document.findAll(Table.class).forEach(table -> {
            List<Cell> cells = document.findCovered(Cell.class, table);
            // Tables with no cells get no entry, so their elements get no feature.
            if (!cells.isEmpty()) {
                // Highest column index plus one, not the cell count, so gaps still count: indexes
                // 0, 1 and 4 give "TotalColumnsInTable=5". The orElse default never applies
                // because cells is non-empty here.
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
        // Elements outside any table, or in a table without cells, get no feature.
        return focusTable != null && featurePerTable.containsKey(focusTable)
                ? Collections.singletonList(featurePerTable.get(focusTable))
                : Collections.emptyList();
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        // Table keys are per document, so the map is emptied before the next one.
        featurePerTable.clear();
    }
}
