/*
 * Counts the blank cells in the focused row through two entry points. The UIMA one selects
 * CellAnnotations covered by the focus RowAnnotation and reports the count as the feature's value.
 * The SDK one finds covered Cells and puts the count into the feature name with weight 1. Both
 * return nothing when no focus row exists.
 */
package com.dorsadex.nlp.uima.fe.cell.rowFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Row;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Feature returns the number of empty cells in the focused row
 *
 * @param <FOCUS_T> Annotation type
 */
@DependsOn({Cell.class, Row.class})
public class CellRowEmptyCellCountFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

    public CellRowEmptyCellCountFE() {
        super("CellRowEmptyCellCount");
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T instance) throws FeatureExtractorException {
        RowAnnotation row = SingleCoveringAnnotationCache.getFocusRow(document.getJCas(), instance);
        if (row == null) return Collections.emptyList();

        // StringUtils.isBlank treats whitespace-only text as empty, so cells "x", " " and "" count
        // 2.
        long emptyCellCount = document.selectCovered(CellAnnotation.class, row)
                .stream()
                .filter(cell -> StringUtils.isBlank(cell.getCoveredText()))
                .count();

        return Collections.singletonList(new Feature(getName(), emptyCellCount));
    }

    /**
     * The same count for the row of an SDK element.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        Row row = FeatureExtractorsUtils.getFocusRow(document, element);
        if (row == null) {
            return Collections.emptyList();
        }
        long emptyCellCount = document.findCovered(Cell.class, row).stream()
                .filter(cell -> StringUtils.isBlank(cell.getText()))
                .count();
        // Each count becomes its own feature name, such as CellRowEmptyCellCount=2, rather than
        // one name with a numeric value; a row with no blank cells gives CellRowEmptyCellCount=0.
        return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + emptyCellCount, 1));
    }
}
