/*
 * Computes, for the table that covers the focus annotation, the largest number of cells found in
 * any one of its rows, and emits it as one numeric feature. The covering table comes from the
 * shared covering-annotation cache. Rows are selected inside that table, and cells inside each
 * row. No state is kept between calls.
 */
package com.dorsadex.nlp.uima.fe.cell.tableFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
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
public class CellTotalColumnsInTableFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "TotalColumnsInTable";

    public CellTotalColumnsInTableFE() {
        super(FEATURE_NAME);
    }

    /**
     * Returns no feature when no table covers the focus annotation, and a table with no rows
     * yields 0. Example: rows holding 2, 4 and 3 cells give 4.
     */
    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {

        TableAnnotation table = SingleCoveringAnnotationCache.getFocusTable(document.getJCas(), focusAnnotation);
        if (table == null) return Collections.emptyList();

        List<RowAnnotation> rows = JCasUtil.selectCovered(RowAnnotation.class, table);
        // Running maximum over all rows, so a ragged table is measured by its widest row rather
        // than by its first.
        int totColumns = 0;
        for (RowAnnotation row : rows) {
            List<CellAnnotation> cells = JCasUtil.selectCovered(CellAnnotation.class, row);
            if (totColumns < cells.size()) {
                totColumns = cells.size();
            }
        }

        return Collections.singletonList(new Feature(getName(), totColumns));
    }
}
