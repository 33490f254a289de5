/*
 * For a focus in a table cell, emits one feature for each keyword of that cell's column that
 * appears in no column to its right. It shares the keyword map that the parent's collectTableInfo
 * builds, through keywordsCache, then subtracts the keywords of each later column from the current
 * column's set.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.google.common.collect.Multimap;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.nlp.uima.util.ExtractorsUtil;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Feature extractor that emits a feature for each keyword of the focus cell's column that does not occur in any column to the right of it.
 *
 */
public class CellIsLastColumnWithKeywordFE<FOCUS_T extends Annotation> extends CellColumnKeywordFE<FOCUS_T> {

    public static final String FEATURE_NAME = "CILCWKwd";

    public CellIsLastColumnWithKeywordFE(List<String> bannedList) {
        super(FEATURE_NAME, bannedList);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
        final JCas view = document.getJCas();
        final CellAnnotation cell = SingleCoveringAnnotationCache.getFocusCell(view, focus);
        if (cell == null || cell.getTable() == null) {
            return Collections.emptyList();
        }

        final Multimap<Pair<Integer, Integer>, String> keywordsMap;

        try {
            // As in CellIsFirstColumnWithKeywordFE, the key is the document URI plus the CAS hash
            // code, and load failures are rethrown as FeatureExtractorException.
            keywordsMap = keywordsCache.get(Pair.of(ExtractorsUtil.getDocumentUri(view), view.getCasImpl().hashCode()), () -> collectTableInfo(view));
        } catch (ExecutionException | AnalysisEngineProcessException e) {
            throw new FeatureExtractorException(e);
        }

        final int tableNo = cell.getTable().getTableNumber();
        final int columnNo = cell.getColumnNumber();

        final Set<String> keywords = getKeywordsInColumn(keywordsMap, tableNo, columnNo);
        if (keywords.isEmpty()) {
            return Collections.emptyList();
        }

        final RowAnnotation row = SingleCoveringAnnotationCache.getFocusRow(view, focus);
        // The column count is the number of cells in the focus's row; when no row covers the focus
        // it is 0, the loop below does not run, and every keyword of the column is emitted.
        final int noOfColumns = row != null ? document.selectCovered(CellAnnotation.class, row).size() : 0;
        // Example: a row of 3 cells with column 0 {a, b}, column 1 {b} and column 2 empty; for
        // column 0, removing {b} leaves {a}, giving CILCWKwd_a with value 1. The scan stops early
        // once the set is empty.
        for (int i = columnNo + 1; i < noOfColumns; i++) {
            keywords.removeAll(getKeywordsInColumn(keywordsMap, tableNo, i));

            if (keywords.isEmpty()) {
                break;
            }
        }

        final List<Feature> features = new ArrayList<>();
        for (String keyword : keywords) {
            features.add(new Feature(getName() + "_" + keyword, "1"));
        }
        return features;
    }
}
