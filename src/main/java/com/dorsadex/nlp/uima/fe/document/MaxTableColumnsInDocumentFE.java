/*
 * Finds the widest row, counted in cells, among all tables under the focus annotation or element,
 * and emits that cell count as one feature. Both the legacy annotation form and the SDK element
 * form walk tables, then rows inside each table, then cells inside each row, all by coverage,
 * keeping a running maximum; a result of zero yields no feature.
 */
package com.dorsadex.nlp.uima.fe.document;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Extracts feature indicating how many columns has the widest table in the document
 */
@DependsOn({Table.class, Row.class, Cell.class})
@FeatureName(MaxTableColumnsInDocumentFE.FEATURE_NAME)
public class MaxTableColumnsInDocumentFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {
    public static final String FEATURE_NAME = "MaxTableColumnsInDocument";

    public MaxTableColumnsInDocumentFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        // Starting at zero means a span with no tables, rows or cells ends without a feature; rows
        // of 3, 5 and 4 cells leave 5.
        int maxColumns = 0;
        List<TableAnnotation> tables = JCasUtil.selectCovered(TableAnnotation.class, annotation);
        for (TableAnnotation table : tables) {
            // Rows and cells are matched by span coverage, so a row or cell counts only when it
            // lies wholly inside its table or row.
            List<RowAnnotation> rows = JCasUtil.selectCovered(RowAnnotation.class, table);
            for (RowAnnotation row : rows) {
                List<CellAnnotation> cells = JCasUtil.selectCovered(CellAnnotation.class, row);
                if (maxColumns < cells.size()) {
                    maxColumns = cells.size();
                }
            }
        }

        Feature feature = null;
        if (maxColumns > 0) {
            feature = new Feature(getName(), maxColumns);
        }
        return feature == null ? Collections.emptyList() : Collections.singletonList(feature);
    }

    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        // Same walk as the legacy form; only the maximum is kept, not the table or row it came
        // from.
        int maxColumns = 0;
        for (Table table : document.findCovered(Table.class, element)) {
            for (Row row : document.findCovered(Row.class, table)) {
                maxColumns = Math.max(maxColumns, document.findCovered(Cell.class, row).size());
            }
        }
        // Named with the constant directly rather than getName(), unlike the legacy form.
        return maxColumns > 0 ? Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(FEATURE_NAME, maxColumns)) : Collections.emptyList();
    }
}
