/*
 * Reports the length of the longest trimmed row text in the table covering the focus annotation.
 * Rows whose text begins with "Row Number" are skipped. Rows are selected inside the cached
 * covering table on each call, and no state is kept.
 */
package com.dorsadex.nlp.uima.fe.cell.tableFEs;

import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Make sure that your {@link FOCUS_T} is covered by {@link TableAnnotation}
 */
public class MaxRowSizeInTableFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "MaxRowSizeInTable";

    public MaxRowSizeInTableFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {

        TableAnnotation table = SingleCoveringAnnotationCache.getFocusTable(document.getJCas(), focusAnnotation);
        if (table == null) return Collections.emptyList();

        List<RowAnnotation> rows = JCasUtil.selectCovered(RowAnnotation.class, table);
        // Starts at 0, so a table with no rows, or with only skipped rows, yields 0.
        int maxSize = 0;
        for (RowAnnotation row : rows) {
            String s = row.getCoveredText().trim();
            // The prefix check is case-sensitive and is made after trimming.
            if (s.startsWith("Row Number")) continue;
            // Example: trimmed rows of lengths 12, 40 and 7 give 40.
            if (s.length() > maxSize)
                maxSize = s.length();
        }

        return Collections.singletonList(new Feature(getName(), maxSize));
    }
}
