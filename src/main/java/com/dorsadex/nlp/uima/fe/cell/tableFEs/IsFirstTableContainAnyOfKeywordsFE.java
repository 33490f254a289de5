/*
 * Marks whether the focus annotation's table is the first table in the document whose text
 * contains any configured keyword. extract finds the covering table, then scans all tables in
 * document order until one matches. It compares that table with the covering one by identity and
 * emits "1" or "0".
 */
package com.dorsadex.nlp.uima.fe.cell.tableFEs;

import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Make sure that your {@link FOCUS_T} is covered by {@link TableAnnotation}
 */
public class IsFirstTableContainAnyOfKeywordsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "IsFstTblCAK";

    private List<String> keywords;

    public IsFirstTableContainAnyOfKeywordsFE(List<String> keywords) {
        super(FEATURE_NAME);
        this.keywords = keywords;
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();

        TableAnnotation focusTable = SingleCoveringAnnotationCache.getFocusTable(document.getJCas(), focusAnnotation);
        if (focusTable == null) return Collections.emptyList();

        // Stays null when no table contains a keyword, so every covered focus annotation then gets
        // "0".
        TableAnnotation firstTable=null;
        // The order returned by select decides which table counts as first. The scan is repeated
        // in full on every call.
        for(TableAnnotation table: document.select(TableAnnotation.class)){
            String s = table.getCoveredText().trim().toLowerCase();
            for (String keyword : keywords) {
                if (s.contains(keyword.toLowerCase())) {
                    firstTable=table;
                    // This break leaves only the keyword loop; the null check below ends the table
                    // loop.
                    break;
                }
            }
            if (firstTable!=null) break;
        }
        // Compared with ==, so a match needs the very annotation instance the cache returned.
        features.add(new Feature(getName(), firstTable==focusTable?"1":"0"));
        return features;
    }
}
