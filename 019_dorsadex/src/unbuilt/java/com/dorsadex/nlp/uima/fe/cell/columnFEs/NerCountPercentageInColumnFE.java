/*
 * Gives each cell, or each annotation inside a cell, one feature per named-entity mention type:
 * the count of that type's mentions in the cell's table column, as a whole-number percentage of
 * the rows in the table. countMentionsByColumn scans every cell in the CAS once and groups mention
 * counts by a "table:column" key. The result is cached under the pair of document URI and CAS
 * hash, so later focus annotations from the same CAS reuse one scan. extract finds the focus cell,
 * reads its column's counts from that map and divides each count by the number of rows the table
 * covers.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.nlp.uima.util.ExtractorsUtil;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Extracted NER counts % by column(table and columnNumber).
 * <p/>
 * Default weak-value cache(save period specified at DEFAULT_EXPIRATION_TIME constant) is used as buffer data for cell annotations searching.
 */
public class NerCountPercentageInColumnFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    /**
     * Each emitted feature is named this prefix, an underscore and the mention type.
     */
    public static final String FEATURE_NAME = "NERCCper";
    public static final int DEFAULT_SCALE = 2;
    /**
     * annotation mentions count saved for 3 minutes after last access
     */
    public static final int DEFAULT_EXPIRATION_TIME = 3;
    public static final int DEFAULT_MAX_SIZE = 25;

    // aggregate all counts at table number, column number(one unique column)
    private final transient Cache<Pair, Map<String, Map<String, Integer>>> keywordsCache;
    private final int scale;

    public NerCountPercentageInColumnFE() {
        this(DEFAULT_SCALE);
    }

    public NerCountPercentageInColumnFE(int scale) {
        super(FEATURE_NAME);
        this.scale = scale;
        // Weak values let the collector drop a map once no caller holds it. At most 25 maps are
        // kept, and each expires three minutes after its last read.
        keywordsCache = CacheBuilder.newBuilder().weakValues().maximumSize(DEFAULT_MAX_SIZE).
                expireAfterAccess(DEFAULT_EXPIRATION_TIME, TimeUnit.MINUTES).build();
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        JCas jCas = document.getJCas();
        // retrieve the deepest parent table cell annotation for first occurrence, if cell or any of it sub-children annotation passed
        CellAnnotation annotation = SingleCoveringAnnotationCache.getFocusCell(jCas, focusAnnotation);
        if (annotation == null) {
            return Collections.emptyList();
        }
        Map<String, Map<String, Integer>> keywordsData;
        try {
            // The CAS hash is paired with the URI so that two CASes with the same URI get separate
            // entries.
            Pair uriJCasHashCodePair = Pair.of(ExtractorsUtil.getDocumentUri(jCas), jCas.getCasImpl().hashCode());
            // On a miss the loader runs and its map is stored. A failure inside the loader comes
            // back wrapped in ExecutionException.
            keywordsData = keywordsCache.get(uriJCasHashCodePair, () -> countMentionsByColumn(jCas));
        } catch (ExecutionException | AnalysisEngineProcessException e) {
            throw new FeatureExtractorException(e);
        }
        TableAnnotation table = annotation.getTable();
        List<RowAnnotation> rows = document.selectCovered(RowAnnotation.class, table);
        int rowsCount = rows.size();
        int tableNumber = table.getTableNumber();
        int columnNumber = annotation.getColumnNumber();
        // The key is built in the same "table:column" form as in countMentionsByColumn. A column
        // whose cells hold no mentions maps to an empty map, so it yields no features.
        Map<String, Integer> countByKeyword = keywordsData.get(tableNumber + ":" + columnNumber);


        List<Feature> features = new ArrayList<>();
        for (String mentionKey : countByKeyword.keySet()) {
            // The product is formed in double and then truncated: 3 mentions over 8 rows is 37.5,
            // which becomes 37. Counts are per mention, not per cell, so 10 mentions over 8 rows
            // gives 125.
            int percentage = (int) (100 * ((double) countByKeyword.get(mentionKey)) / rowsCount);

            features.add(new Feature(this.getName() + "_" + mentionKey, percentage));
        }
        return features;
    }


    /**
     * Builds, from one pass over all cells, a map from "table:column" to a map from mention type
     * to number of mentions.
     */
    private static Map<String, Map<String, Integer>> countMentionsByColumn(JCas jCas) {
        Map<String, Map<String, Integer>> keywords = new HashMap<>();
        for (CellAnnotation cell : JCasUtil.select(jCas, CellAnnotation.class)) {
            // Cells outside any table have no table number, so they are left out of every column
            // key.
            if (cell.getTable() == null) {
                continue;
            }
            int tableNumber = cell.getTable().getTableNumber();
            int columnNumber = cell.getColumnNumber();
            String tableColumnKey = tableNumber + ":" + columnNumber;
            Set<NamedEntityMention> cellMentions = SingleCoveringAnnotationCache.getCellNers(jCas, cell);

            Map<String, Integer> mentionToCount;
            // The first cell seen in a column starts a new count map. Later cells add to the same
            // map.
            if (keywords.containsKey(tableColumnKey)) {
                mentionToCount = keywords.get(tableColumnKey);
            } else {
                mentionToCount = new HashMap<>();
            }
            for (NamedEntityMention mention : cellMentions) {
                if (mentionToCount.containsKey(mention.getMentionType())) {
                    mentionToCount.put(mention.getMentionType(), mentionToCount.get(mention.getMentionType()) + 1);
                } else {
                    mentionToCount.put(mention.getMentionType(), 1);
                }
            }
            // Putting the map back even when it already exists is harmless. This put is what
            // registers a new column, empty or not.
            keywords.put(tableColumnKey, mentionToCount);
        }
        return keywords;
    }

}
