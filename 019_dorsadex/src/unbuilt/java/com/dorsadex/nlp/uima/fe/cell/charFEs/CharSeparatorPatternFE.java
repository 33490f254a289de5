/*
 * Builds one feature describing how a separator character divides a cell's trimmed text, as the
 * lengths of the pieces joined by that same separator.
 */
package com.dorsadex.nlp.uima.fe.cell.charFEs;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class CharSeparatorPatternFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "ChSepPtn";

    private final int separatorCharIndex;

    public CharSeparatorPatternFE(char separatorChar) {
        super(String.format("%s_%s", FEATURE_NAME, separatorChar));
        // The char is stored as its int code and cast back in extract; the feature name also
        // carries the char itself, so '-' gives ChSepPtn_-.
        separatorCharIndex = separatorChar;
    }

    @Override
    public Collection<Feature> extract(Document aDocument, FOCUS_T aAnnotation) throws FeatureExtractorException {
        String text = aAnnotation.getCoveredText().trim();
        char separatorChar = (char) separatorCharIndex;
        if (text.indexOf(separatorChar) < 0) {
            return Collections.emptyList();
        }
        // StringUtils.split treats a run of adjacent separators as one and drops empty leading or
        // trailing pieces, so "-ab--c-" gives ["ab", "c"].
        String[] split = StringUtils.split(text, separatorChar);
        // Text with the separator only at an edge, such as "-abc", splits into a single piece and
        // yields no feature.
        if (split.length > 1) {
            StringBuilder builder = new StringBuilder();
            for (String s : split) {
                builder.append(String.valueOf(s.length())).append(separatorChar);
            }
            String pattern = builder.toString();
            // The trailing separator left by the loop is removed, so "ab-cde-f" gives the value
            // "2-3-1".
            Feature id = new Feature(getName(), StringUtils.removeEnd(pattern, String.valueOf(separatorChar)));
            return Collections.singletonList(id);
        }
        return Collections.emptyList();
    }

}
