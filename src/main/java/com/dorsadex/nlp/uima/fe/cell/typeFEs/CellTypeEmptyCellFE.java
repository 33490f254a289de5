/*
 * Emits the "EmpCll" feature when the cell around a focus holds only blank text. The ClearTK path
 * reads the cell's covered text from the JCas. The SDK path reads the cell's text. Both return an
 * empty collection when there is no cell.
 */
package com.dorsadex.nlp.uima.fe.cell.typeFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@DependsOn(Cell.class)
public class CellTypeEmptyCellFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {
    public CellTypeEmptyCellFE() {
        super("EmpCll");
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnn) throws FeatureExtractorException {

        CellAnnotation focusCell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), focusAnn);
        // A focus outside any cell gets no feature.
        if (focusCell == null) {
            return Collections.emptyList();
        }

        String coveredText = focusCell.getCoveredText();
        // isBlank is true for null, "" and whitespace such as "  \t", so a cell of spaces gets the
        // feature and " x " does not.
        if (StringUtils.isBlank(coveredText)) {
            Feature feature = new Feature(getName(), "1");
            return Collections.singletonList(feature);
        }

        return Collections.emptyList();
    }

    /**
     * The same check for the cell of an SDK element.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        Cell focusCell = FeatureExtractorsUtils.getFocusCell(document, element);
        // As in the ClearTK path, but the feature name carries "=1" and its value is the number 1.
        return focusCell != null && StringUtils.isBlank(focusCell.getText()) ? Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=1", 1)) : Collections.emptyList();
    }
}
