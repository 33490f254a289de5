/*
 * Emits one feature for each dictionary keyword found, as a lowercased substring, in any cell text
 * of the focus cell's table column. The first extract call for a document fills a cache entry,
 * keyed by document URI and CAS, with every table cell's lowercased text grouped under a
 * "table:column" key. Later calls for the same document read that entry. extract then tests each
 * keyword in dictionary order against the texts of the focus cell's column. getKeywordsInColumn
 * runs the same test but returns the matched keywords as an ordered set.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.nlp.uima.util.ExtractorsUtil;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Creates a feature for each dictionary keyword contained in a cell of the focus cell's column.
 */
public class CellColumnKeywordFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "ClClmnKwrd";
    public static final int DEFAULT_EXPIRATION_TIME = 3;
    public static final int DEFAULT_MAX_SIZE = 25;
    /**
     * Keeps up to DEFAULT_MAX_SIZE entries and drops one DEFAULT_EXPIRATION_TIME minutes after its
     * last access. Values are weakly held, so an entry can also disappear once nothing else
     * references its multimap, and it is then rebuilt on the next call.
     */
    protected final transient Cache<Pair, Multimap<String, String>> keywordsCache;
    /**
     * Holds a lowercased copy of the constructor keywords in their given order. Duplicates are
     * kept, so a repeated keyword yields its feature twice.
     */
    protected final List<String> dictionary;

    public CellColumnKeywordFE(List<String> keywords) {
        this(FEATURE_NAME, keywords);
    }

    /**
     * Creates the extractor for the given keywords, which are matched in lower case.
     *
     * @param featureName the feature name
     * @param keywords      the list of keywords
     */
    public CellColumnKeywordFE(String featureName, List<String> keywords) {
        super(featureName);

        // Lower-casing the keywords.
        this.dictionary = keywords.stream().map(String::toLowerCase).collect(Collectors.toList());

        // Setting the cache parameters
        this.keywordsCache = CacheBuilder.newBuilder().weakValues().maximumSize(DEFAULT_MAX_SIZE)
                .expireAfterAccess(DEFAULT_EXPIRATION_TIME, TimeUnit.MINUTES).build();
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T focusAnnotation)
            throws FeatureExtractorException {
        JCas jcas = doc.getJCas();
        CellAnnotation cell = SingleCoveringAnnotationCache.getFocusCell(jcas, focusAnnotation);
        // A focus annotation that is not inside a table cell, or whose cell has no table, yields
        // no features.
        if (cell == null || cell.getTable() == null) {
            return Collections.emptyList();
        }

        Multimap<String, String> allKeywordsByColumn;
        try {
            URI docUri = ExtractorsUtil.getDocumentUri(jcas);

            // Caching the lower-cased cell texts by column for the current document and CAS.
            Pair pair = Pair.of(docUri, jcas.getCasImpl().hashCode());
            // The loader runs only on a cache miss. A failure inside it surfaces as
            // ExecutionException and, like a failing URI lookup, is rethrown as
            // FeatureExtractorException.
            allKeywordsByColumn = keywordsCache.get(pair, () -> collectTableInfo(jcas));

        } catch (ExecutionException | AnalysisEngineProcessException e) {
            throw new FeatureExtractorException(e);
        }

        int tableNumber = cell.getTable().getTableNumber();
        int columnNumber = cell.getColumnNumber();
        // The key format must match the one built in collectTableInfo. A column with no indexed
        // cells gives an empty collection and so no features.
        Collection<String> keywordsInColumn = allKeywordsByColumn.get(tableNumber + ":" + columnNumber);

        List<Feature> features = new ArrayList<>();
        for (String keyword : dictionary) {
            for (String cellText : keywordsInColumn) {
                // break stops at the first matching cell, so each keyword adds at most one
                // feature. Example: with the default name, keyword "total" and column texts "sub
                // total" and "total due" give the single feature ClClmnKwrd_total with value "1".
                if (cellText.contains(keyword)) {
                    features.add(new Feature(getName() + "_" + keyword, "1"));
                    break;
                }
            }
        }
        return features;
    }

    protected Multimap<String, String> collectTableInfo(JCas jcas) {
        Multimap<String, String> key2Keywords = ArrayListMultimap.create();
        // Processing all cells that belong to a table
        for (CellAnnotation cellAnnotation : JCasUtil.select(jcas, CellAnnotation.class)) {
            TableAnnotation tableAnnotation = cellAnnotation.getTable();
            if (tableAnnotation != null) {
                int tableNumber = tableAnnotation.getTableNumber();
                int columnNumber = cellAnnotation.getColumnNumber();
                // Stores the whole covered text, untrimmed and lowercased, so a keyword can match
                // anywhere inside it.
                String traversedCellText = cellAnnotation.getCoveredText().toLowerCase();
                key2Keywords.put(tableNumber + ":" + columnNumber, traversedCellText);
            }
        }
        return key2Keywords;
    }

    /**
     * Applies the same substring test as extract, but returns each matched keyword once, in
     * dictionary order.
     */
    protected Set<String> getKeywordsInColumn(Multimap<String, String> colKeywordsIndex, int tableNumber, int columnNumber) {
        Set<String> keywordsInColumn = new LinkedHashSet<>();
        Collection<String> cellsContent = colKeywordsIndex.get(tableNumber + ":" + columnNumber);
        for (String keyword : dictionary) {
            for (String cellText : cellsContent) {
                if (cellText.contains(keyword)) {
                    keywordsInColumn.add(keyword);
                    break;
                }
            }
        }
        return keywordsInColumn;
    }
}
