/*
 * Maps an annotation's covered text to a coarse shape and emits it as a single ChP feature. Runs
 * of ASCII upper-case letters, lower-case letters and digits collapse to X+, x+ and 9+. A dotted
 * digit pair becomes 0+, and runs of punctuation become the word punct.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.util.RegexpUtils;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@Deprecated
public class CharacterPatternFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "ChP";

    public CharacterPatternFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {

        String patternWithRepeat = annotation.getCoveredText();
        patternWithRepeat = RegexpUtils.replaceAll(patternWithRepeat, "[A-Z]+", "X+");
        patternWithRepeat = RegexpUtils.replaceAll(patternWithRepeat, "[a-z]+", "x+");
        patternWithRepeat = RegexpUtils.replaceAll(patternWithRepeat, "[0-9]+", "9+");
        // This is a plain replace, so the dot is literal: "Ab12.5" becomes X+b12.5, then X+x+12.5,
        // then X+x+9+.9+, then X+x+0+. By contrast, "12,5" ends as 9+punct9+.
        String value = patternWithRepeat.replace("9+.9+", "0+");
        // The class subtracts $ and +, so the + markers added above survive, and "a-b" ends as
        // x+punctx+.
        value = RegexpUtils.replaceAll(value, "[\\p{Punct}“”–…»«‘—’·&&[^\\$\\+]]+", "punct");
        return Collections.singletonList(new Feature(FEATURE_NAME, value.trim()));
    }

    /**
     * Runs the same steps as extract but returns the value untrimmed.
     */
    private static String toCharShape(String str) {

        String patternWithRepeat = str;
        patternWithRepeat = RegexpUtils.replaceAll(patternWithRepeat, "[A-Z]+", "X+");
        patternWithRepeat = RegexpUtils.replaceAll(patternWithRepeat, "[a-z]+", "x+");
        patternWithRepeat = RegexpUtils.replaceAll(patternWithRepeat, "[0-9]+", "9+");
        String value = patternWithRepeat.replace("9+.9+", "0+");
        value = RegexpUtils.replaceAll(value, "[\\p{Punct}“”–…»«‘—’·&&[^\\$\\+]]+", "punct");
        return value;
    }
}
