/*
 * Emits the "PrcntInCll" feature when the trimmed cell text of the focus contains a number from 0
 * to 100 inclusive. The text is reduced to digit, dot and comma runs, each run is parsed, and the
 * first one in range decides. A percent sign is not required by this check.
 */
package com.dorsadex.nlp.uima.fe.cell.typeFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class CellTypePercentageIncludedFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public CellTypePercentageIncludedFE() {
        super("PrcntInCll");
    }


    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnn) throws FeatureExtractorException {
        CellAnnotation focusCell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), focusAnn);
        if (focusCell == null) {
            return Collections.emptyList();
        }

        String text = focusCell.getCoveredText().trim();
        // Whitespace-only cells give no feature.
        if (text.isEmpty()) {
            return Collections.emptyList();
        }
        if (containsPercentageValue(text)) {
            Feature feature = new Feature(getName(), "1");
            return Collections.singletonList(feature);
        }

        return Collections.emptyList();
    }

    private static boolean containsPercentageValue(String text) {

        // Trace "Rate: 12.5%": other characters become spaces, giving pieces "" and "12.5". Commas
        // are dropped, so "1,250" becomes 1250, and a minus sign is lost, so "-5" is read as 5.
        String[] numbers = text.replaceAll("[^\\d\\.,]", " ").replaceAll(",", "").split("\\s+");

        for (String number : numbers) {
            try {
                double value = Double.parseDouble(number);
                // Bounds are inclusive: 0 and 100 count, 100.5 does not.
                if (value >= 0 && value <= 100) {
                    return true;
                }
            } catch (Exception e) {
                // do nothing
            }
        }
        return false;
    }
}
