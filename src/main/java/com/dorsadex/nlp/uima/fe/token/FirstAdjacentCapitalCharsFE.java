/*
 * Finds the first unbroken run of characters that Utilities.getCharType classes as 'X' in the
 * trimmed annotation text and reports it. The UIMA form returns the run as the feature value,
 * while the SDK form puts the run into the feature name with weight 1.0. Text with no such
 * character yields no feature.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * This type of feature extractor extracts the first sequence of capital
 * characters in a string
 *
 * @param <FOCUS_T>
 *            - Type of annotations this extractor should be applied to.
 *            Typically {@code Token} or {@code Annotation}
 */
@FeatureName(FirstAdjacentCapitalCharsFE.FEATURE_NAME)
public class FirstAdjacentCapitalCharsFE<FOCUS_T extends Annotation> extends
        BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {


    public static final String FEATURE_NAME = "FstAdjCapChars";

    public FirstAdjacentCapitalCharsFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document dataPoint, FOCUS_T focusAnnotation)
            throws FeatureExtractorException {
        String feature = null;
        // Trimming means leading and trailing whitespace never affects the result.
        String token = focusAnnotation.getCoveredText().trim();

        int capCharsStartIndex = -1;
        int capCharsEndIndex = -1;

        for (int i = 0; i < token.length(); i++) {
            Character character = token.charAt(i);
            char charType = Utilities.getCharType(character);

            if (charType == 'X') {

                if (capCharsStartIndex == -1) {
                    capCharsStartIndex = i;
                }

                // The end moves one past each 'X' character, so a run that reaches the end of the
                // text ends at its length.
                capCharsEndIndex = i + 1;
            } else {
                // The first non-'X' character after a run closes it, and later runs are ignored.
                // For example, "abCDeF" gives start 2 and end 4, so the feature is "CD".
                if (capCharsStartIndex != -1) {
                    capCharsEndIndex = i;
                    break;
                }
            }
        }

        if (capCharsStartIndex >= 0) {
            feature = token.substring(capCharsStartIndex, capCharsEndIndex);
            return Collections.singletonList(new Feature(FEATURE_NAME, feature));
        }
        return Collections.emptyList();
    }

    /**
     * SDK form: the first run of capitals goes into the name, e.g. "FstAdjCapChars=CD", with weight 1.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        String token = element.getText().trim();
        int start = 0;
        // Skips to the first 'X' character; if there is none, start equals the length and no
        // feature is emitted.
        while (start < token.length() && Utilities.getCharType(token.charAt(start)) != 'X') {
            start++;
        }
        int end = start;
        // Extends to the end of the run, giving the same substring as the UIMA form.
        while (end < token.length() && Utilities.getCharType(token.charAt(end)) == 'X') {
            end++;
        }
        // Empty or all-whitespace text trims to length 0 and so yields an empty list.
        return start < token.length()
                ? Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(FEATURE_NAME + "=" + token.substring(start, end), 1.0))
                : Collections.emptyList();
    }
}
