/*
 * Emits the "CllTpHtmlLnk" feature when the trimmed text of the focus's cell starts with "Link<<".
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

public class CellTypeHtmlLinkFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public CellTypeHtmlLinkFE() {
        super("CllTpHtmlLnk");
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnn) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();

        CellAnnotation focusCell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), focusAnn);
        if (focusCell == null) {
            // No covering cell means no feature.
            return features;
        }

        // Leading whitespace is trimmed and the prefix is case-sensitive: "  Link<<home" matches,
        // "link<<home" does not.
        String text = focusCell.getCoveredText().trim();
        if (text.startsWith("Link<<")) {
            features.add(new Feature(getName(), "1"));
        }

        return features;
    }
}
