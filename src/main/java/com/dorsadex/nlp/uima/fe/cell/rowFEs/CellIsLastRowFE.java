/*
 * Emits a true/false feature telling whether the focused cell's row number equals that of the last
 * non-blank row in its first covering table. It is deprecated and offers only the UIMA entry
 * point. Once a focus cell is found it always emits exactly one feature, unlike the flag
 * extractors beside it.
 */
package com.dorsadex.nlp.uima.fe.cell.rowFEs;

import com.google.common.collect.Iterables;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Feature checks if the row number of the focused cell equals the index of the last
 * non-blank row in the covering table.
 *
 * @param <FOCUS_T> Annotation type
 */
@Deprecated
public class CellIsLastRowFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    /**
     * Static, so every instance uses the same covering-annotation cache.
     */
    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

    public CellIsLastRowFE() {
        super("CellIsLastRow");
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T instance) throws FeatureExtractorException {
        CellAnnotation cell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), instance);
        if (cell == null) return Collections.emptyList();

        int rowNumber = cell.getRowNumber();

        Collection<TableAnnotation> tableAnns = cache.getCoveringAnnotations(document, TableAnnotation.class, cell);
        // Only the first covering table is used; with none, lastRowNumber stays -1 and the value
        // is "false" unless the cell's own row number is -1.
        TableAnnotation tb = Iterables.getFirst(tableAnns, null);
        // Starts at -1 and ends as the row number of the last non-blank row.
        int lastRowNumber = -1;
        if (tb != null) {
            List<RowAnnotation> rowAnns = JCasUtil.selectCovered(RowAnnotation.class, tb);
            // Rows are visited in the order selectCovered returns them and each non-blank row
            // overwrites lastRowNumber; rows numbered 0, 1 and 2 where row 2 holds only spaces
            // leave 1.
            for (RowAnnotation row : rowAnns) {
                //ignore blank rows
                if (!StringUtils.isBlank(row.getCoveredText())) {
                    lastRowNumber = row.getRowNumber();
                }
            }
        }

        return Collections.singletonList(new Feature(getName(), String.valueOf(rowNumber == lastRowNumber)));
    }

}
