/*
 * Turns an element's trimmed text into a feature that records the lengths of the pieces between
 * one chosen separator character, so values with the same shape share one feature.
 */
package com.dorsadex.nlp.uima.fe.cell.charFEs;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;

public class CharSeparatorPatternFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "ChSepPtn";
    private final String featureName;
    private final int separatorCharIndex;

    public CharSeparatorPatternFE(final char separatorChar) {
        // Each separator gets its own feature prefix, e.g. '-' gives ChSepPtn_-.
        this.featureName = String.format("%s_%s", FEATURE_NAME, separatorChar);
        this.separatorCharIndex = (int) separatorChar;
    }

    @Override
    public Collection<Feature> extract(final Document document, final F element) {
        final String value = element.getText().trim();
        final char separatorChar = (char) separatorCharIndex;

        // commons-lang split drops empty pieces, so repeated separators act as one: "12--345-6"
        // with '-' gives 12, 345, 6, the pattern 2-3-1 and the feature ChSepPtn_-=2-3-1.
        final String[] split = StringUtils.split(value, separatorChar);
        if(split.length > 1) {
            final StringBuilder sb = new StringBuilder();
            for(String s: split) {
                sb.append(String.valueOf( s.length() )).append(separatorChar);
            }
            final String pattern = StringUtils.removeEnd(sb.toString(), String.valueOf(separatorChar));

            return Collections.singletonList(new Feature(featureName + "=" + pattern, 1.));
        }
        // Text with no inner separator splits into one piece or none and yields no feature.
        return Collections.emptyList();
    }
}
