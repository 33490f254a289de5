/*
 * Builds a feature from a window of document text that ends at the last non-empty character before
 * the focus annotation and is at most the configured count long. That character is located by
 * FeatureExtractorsUtils.getIndexOfPreviousNonEmptyChar from the annotation's begin. The UIMA and
 * SDK extract methods apply the same bounds; the SDK one folds the index checks into a single end
 * value.
 */
package com.dorsadex.nlp.uima.fe.cell.charFEs;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class PreviousNnonEmptyCharsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "PNnECh";
    private final int numOfChars;

    private String documentText;

    public PreviousNnonEmptyCharsFE(int n) {
        super(String.format("%s_%s", FEATURE_NAME, n));
        numOfChars = n;
    }

    @Override
    public Collection<Feature> extract(Document aDocument, FOCUS_T aAnnotation) throws FeatureExtractorException {
        // A count of zero or less gives no window, so nothing is emitted.
        if (numOfChars <= 0) {
            return Collections.emptyList();
        }

        String text = aDocument.getText();
        int begin = aAnnotation.getBegin();
        // Nothing can precede an annotation that starts at offset 0.
        if (begin == 0) {
            return Collections.emptyList();
        }

        int previousNonEmptyCharInd = FeatureExtractorsUtils.getIndexOfPreviousNonEmptyChar(text, begin);
        // A negative index means no earlier non-empty character was found.
        if (previousNonEmptyCharInd < 0) {
            return Collections.emptyList();
        }
        // The end is exclusive, so the found character is the window's last; index 9 with n = 4
        // gives start 6 and the window [6, 10).
        int end = previousNonEmptyCharInd + 1;
        int start = end - numOfChars;
        // A start at or below zero is clamped to 0, so index 2 with n = 4 gives [0, 3). Trimming
        // strips whitespace at the window's edges.
        String previousNnonEmptyCharInd = (start > 0)
                ? text.substring(start, end).trim()
                : text.substring(0, end).trim();
        // A window holding only whitespace yields nothing.
        if (StringUtils.isBlank(previousNnonEmptyCharInd)) {
            return Collections.emptyList();
        }
        Feature id = new Feature(getName(), previousNnonEmptyCharInd);
        return Collections.singletonList(id);
    }

    /**
     * The same window over the SDK document text, before the begin of the element.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        if (numOfChars <= 0 || element.getBegin() == 0) {
            return Collections.emptyList();
        }
        String text = document.getText();
        // Adding 1 turns the index into an exclusive end, so a not-found index of -1 becomes 0 and
        // is caught just below.
        int end = FeatureExtractorsUtils.getIndexOfPreviousNonEmptyChar(text, element.getBegin()) + 1;
        if (end <= 0) {
            return Collections.emptyList();
        }
        // Math.max clamps the start as the UIMA branch does; the value goes into the name, e.g.
        // PNnECh_4=abc, with weight 1.
        String previousChars = text.substring(Math.max(0, end - numOfChars), end).trim();
        return StringUtils.isBlank(previousChars) ? Collections.emptyList()
                : Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + previousChars, 1));
    }
}
