/*
 * Emits a single feature with value "1" when the trimmed text of the cell covering the focus
 * annotation contains "Stock" followed, after optional whitespace, by "#".
 */
package com.dorsadex.nlp.uima.fe.cell.typeFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class CellTypeStockKeyFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public CellTypeStockKeyFE() {
        super("CllTpStckK");
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();

        CellAnnotation topCell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), focusAnnotation);
        // With no covering cell the result is an empty, mutable list.
        if (topCell == null)
            return features;

        String cellText = topCell.getCoveredText().trim();

        // The surrounding .* lets the marker sit anywhere, so "Stock #123" and "New Stock#" match.
        // The match is case-sensitive, so "stock #" fails, and text on other lines also fails
        // because . does not match line breaks by default.
        if (cellText.matches(".*Stock\\s*#.*"))
            features.add(new Feature(this.getName(), "1"));

        return features;

    }

}
