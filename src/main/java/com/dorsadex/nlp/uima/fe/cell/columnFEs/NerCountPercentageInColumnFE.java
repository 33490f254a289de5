/*
 * For each table column, counts the named entities of each type found in or around its cells. It
 * turns each count into a percentage of the table's row count and attaches the result as features
 * to every focus element inside a cell of that column. onInit builds the per-document count cache
 * and registers the covered/covering lookups. onDocumentStart fills the element-to-features map,
 * extract only reads it, and onDocumentComplete empties it, so extract returns nothing outside
 * that window.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.google.common.cache.Cache;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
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
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For each named entity type found in a column, computes its count as a percentage of the rows in the table
 */
@FeatureName("NERCCper")
@DependsOn({Cell.class, Table.class, NamedEntity.class})
public class NerCountPercentageInColumnFE<T extends Element> implements FeatureExtractor<T> {

    public static final String FEATURE_NAME = "NERCCper";
    public static final String FEATURE_NAME_DELIMITER = "_";
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final int DEFAULT_EXPIRATION_TIME = 3;
    private static final int DEFAULT_MAX_SIZE = 25;

    // Column entity counts keyed by document id; values are weak, at most 25 documents are kept,
    // and entries drop 3 minutes after last access.
    private transient Cache<String, Map<String, Multiset<String>>> keywordsCache;
    // Results for the current document only; every focus element of one cell maps to the same
    // feature list.
    private transient Map<T, List<Feature>> focusedElementsFeatures;

    @OnInit
    public void onInit(CacheBuilder cacheBuilder,
                       Class<T> focusElementClass) {
        keywordsCache = com.google.common.cache.CacheBuilder.newBuilder()
                .weakValues()
                .maximumSize(DEFAULT_MAX_SIZE)
                .expireAfterAccess(DEFAULT_EXPIRATION_TIME, TimeUnit.MINUTES)
                .build();
        focusedElementsFeatures = new HashMap<>();

        // Registers the relations the later lookups query: rows inside a table, the table around a
        // cell, and focus elements and named entities inside or around a cell.
        cacheBuilder.covered(Row.class, Table.class);
        cacheBuilder.covering(Table.class, Cell.class);
        cacheBuilder.covering(Cell.class, Table.class);

        cacheBuilder.covered(focusElementClass, Cell.class);
        cacheBuilder.covering(Cell.class, focusElementClass);

        cacheBuilder.covered(NamedEntity.class, Cell.class);
        cacheBuilder.covering(Cell.class, NamedEntity.class);
    }

    @OnDocumentStart
    public void onDocumentStart(final Document document,
                         Class<T> focusElementClass) {


        Map<String, Multiset<String>> cellEntityCountMap = getCellEntityCounts(document);

        Collection<Cell> cells = document.findAll(Cell.class);

        if(cells.isEmpty()) {
            return;
        }

        for (Cell cell : cells) {

            List<T> elements = ElementExtractorUtil.findAllFocusElements(document, focusElementClass, cell);
            if(elements.isEmpty()) {
                continue;
            }

            // Only the first covering table is used; cells outside any table get no features.
            Iterator<Table> covering = document.findCovering(Table.class, cell).iterator();
            if(!covering.hasNext()) {
                continue;
            }
            Table table = covering.next();
            Collection<Row> rows = document.findCovered(Row.class, table);
            int allRows = rows.size();

            final Multiset<String> multiset = cellEntityCountMap.get(columnKey(table.getId(), cell.getColumnIndex()));

            Set<Multiset.Entry<String>> entries = multiset.entrySet();

            final List<Feature> features = new ArrayList<>();
            for (Multiset.Entry<String> entry : entries) {
                // Entity occurrences summed over the column, divided by all rows of the table and
                // truncated: 3 PERSON entries in an 8-row table give (int) 37.5 = 37.
                int percentage = (int) (100.0 * ((double) entry.getCount() / allRows));
                Feature feature = getFeature(entry.getElement(), percentage);
                features.add(feature);
            }

            // Elements of the same cell share one list object rather than separate copies.
            elements.forEach(element -> focusedElementsFeatures.put(element, features));
        }
    }

    @Override
    public Collection<Feature> extract(final Document document,
                                       final T element) {
        return focusedElementsFeatures.getOrDefault(element, Collections.emptyList());
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        focusedElementsFeatures.clear();
    }

    @OnDestroy
    public void onDestroy() {
        keywordsCache.cleanUp();
    }


    private Map<String, Multiset<String>> getCellEntityCounts(final Document document) {

        Map<String, Multiset<String>> cellEntityCountMap = new HashMap<>();

        String docId = document.getId();
        try {
            // Computes the counts only on the first request for a document id and reuses them
            // while the cache holds them; on failure the warning is logged and an empty map is
            // returned.
            cellEntityCountMap = keywordsCache.get(docId, () -> computeCellEntityCounts(document));

        } catch (ExecutionException e) {
            logger.warn("Words per doc cannot be retrieved");
        }
        return cellEntityCountMap;
    }

    private Map<String, Multiset<String>> computeCellEntityCounts(final Document document) {

        Map<String, Multiset<String>> cellEntityCount = new HashMap<>();

        Collection<Cell> cells = document.findAll(Cell.class);
        for (Cell cell : cells) {

            Iterator<Table> tableIterator = document.findCovering(Table.class, cell).iterator();
            if (!tableIterator.hasNext()) {
                continue;
            }
            Table table = tableIterator.next();

            Set<NamedEntity> namesInTheCell = entitiesAround(document, cell);


            String key = columnKey(table.getId(), cell.getColumnIndex());

            // getOrDefault does not insert, so the put below is what stores a new multiset; a
            // column whose cells hold no entities still gets an empty entry.
            final Multiset<String> entityCount = cellEntityCount.getOrDefault(key,
                    HashMultiset.create());

            // Each cell contributes each distinct entity once, counted by type, so an entity
            // covering two cells of one column counts twice.
            for (NamedEntity entity : namesInTheCell) {
                entityCount.add(entity.getType());
            }

            cellEntityCount.put(key, entityCount);
        }

        return cellEntityCount;
    }

    private static String columnKey(String tableId, int columnIndex) {
        // Table "t1", column 2 gives the key "t1:2".
        return tableId + ":" + columnIndex;
    }

    private static Set<NamedEntity> entitiesAround(Document document, Cell cell) {

        Set<NamedEntity> namesInTheCell = new HashSet<>();
        // Entities inside the cell and entities that contain the cell both count; the set keeps an
        // entity found by both lookups only once.
        namesInTheCell.addAll(document.findCovered(NamedEntity.class, cell));
        namesInTheCell.addAll(document.findCovering(NamedEntity.class, cell));
        return namesInTheCell;
    }

    protected static Feature getFeature(final String name, int percentage) {
        // Type PERSON at 37 percent gives the name NERCCper_PERSON=37 with value 1.0, so the
        // percentage is part of the feature name, not its value.
        return new Feature(String.join(FEATURE_NAME_DELIMITER, FEATURE_NAME, name) + "=" + percentage, 1.0);
    }
}
