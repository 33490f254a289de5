/*
 * Builds a feature from a window of document text that starts at the index
 * FeatureExtractorsUtils.getIndexOfFollowingNonEmptyChar returns for the annotation's end, and is
 * at most the configured count long. The UIMA and SDK extract methods apply the same bounds and
 * guards and differ only in how the feature is built. No state is kept between calls.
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

/**
 * Emits up to N characters of the document text starting at the first non-empty character after the annotation.
 */
public class FollowingNnonEmptyCharsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "FNnECh";

    private final int numOfChars;

    public FollowingNnonEmptyCharsFE(int n) {
        super(String.format("%s_%s", FEATURE_NAME, n));
        numOfChars = n;
    }

    @Override
    public Collection<Feature> extract(Document aDocument, FOCUS_T aAnnotation) throws FeatureExtractorException {
        // A count of zero or less would give an empty window, so it is rejected before any text is
        // read.
        if (numOfChars <= 0) {
            return Collections.emptyList();
        }

        String text = aDocument.getText();
        int end = aAnnotation.getEnd();

        // The check below treats a negative index as nothing found.
        int nextNonEmptyCharInd = FeatureExtractorsUtils.getIndexOfFollowingNonEmptyChar(text, end);
        // A match on the document's very last character is skipped as well, so a one-character
        // tail never becomes a feature.
        if ((nextNonEmptyCharInd >= 0) && (nextNonEmptyCharInd != text.length() - 1)) {
            // This is the exclusive end of the window; a start of 7 with n = 3 gives the window
            // [7, 10).
            int followingNnonEmptyCharInd = nextNonEmptyCharInd + numOfChars;
            // A window that runs past the text is cut at its end: length 9, start 7 and n = 3 give
            // [7, 9). Trimming then drops whitespace at the edges, so "42 " becomes "42".
            String followingChars = (text.length() > followingNnonEmptyCharInd)
                    ? text.substring(nextNonEmptyCharInd, followingNnonEmptyCharInd).trim()
                    : text.substring(nextNonEmptyCharInd, text.length()).trim();
            // A window holding only whitespace yields nothing.
            if (StringUtils.isBlank(followingChars)) {
                return Collections.emptyList();
            }
            Feature id = new Feature(getName(), followingChars);
            return Collections.singletonList(id);
        }
        return Collections.emptyList();
    }

    /**
     * The same window over the SDK document text, after the end of the element.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        String text = document.getText();
        int nextNonEmptyCharInd = FeatureExtractorsUtils.getIndexOfFollowingNonEmptyChar(text, element.getEnd());
        if (numOfChars <= 0 || nextNonEmptyCharInd < 0 || nextNonEmptyCharInd == text.length() - 1) {
            return Collections.emptyList();
        }
        // Math.min gives the same clipping as the ternary in the UIMA method.
        String followingChars = text.substring(nextNonEmptyCharInd,
                Math.min(text.length(), nextNonEmptyCharInd + numOfChars)).trim();
        // The value goes into the name, e.g. FNnECh_3=42, with weight 1.
        return StringUtils.isBlank(followingChars) ? Collections.emptyList()
                : Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + followingChars, 1));
    }
}
