/*
 * Tests element text against a pattern for digit-group numbers with an optional currency sign. It
 * does this in both the Element API and the legacy annotation API. With matchToWholeString the
 * pattern is anchored at both ends; otherwise any occurrence counts.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.uima.jcas.tcas.Annotation;

@FeatureName(IsDigitGroupNumberFE.FEATURE_NAME)
public class IsDigitGroupNumberFE<F extends Element> extends BaseFeatureExtractor<Annotation> implements FeatureExtractor<F> {
    public static final String FEATURE_NAME = "IDGN"; // (I)s (D)igit (G)roup (N)umber

    /**
     * The lookbehind needs the start of the text or a character that is not a digit, comma or dot.
     * Then come an optional currency sign with surrounding spaces, one to three digits, and
     * further groups of one to three digits, each optionally preceded by a comma or dot. The
     * lookahead needs a non-digit or the end. For example, "$1,234.56" matches whole. Because the
     * separator is optional, "1234567" also matches.
     */
    private static final String NUMBER_REGEX = "(?<=[^\\d,.]|^)(?>(?:\\s*[€£₤$￥¥]\\s*)?[0-9]{1,3}([,.]?[0-9]{1,3})*)(?=\\D|$)";

    private static final Pattern NUMBER_PATTERN_PARTIAL_STRING = Pattern.compile(NUMBER_REGEX, Pattern.CASE_INSENSITIVE);
    private static final Pattern NUMBER_PATTERN_WHOLE_STRING = Pattern.compile("^" + NUMBER_REGEX + "$", Pattern.CASE_INSENSITIVE);

    /**
     * The outcome is carried in the name, and both features have value 1.
     */
    private static Feature POSITIVE_FEATURE = new Feature("IDGN=1", 1);
    private static Feature NEGATIVE_FEATURE = new Feature("IDGN=0", 1);

    private boolean matchToWholeString;

    public IsDigitGroupNumberFE() {
        super(FEATURE_NAME);
        this.matchToWholeString = true;
    }

    public IsDigitGroupNumberFE(boolean matchToWholeString) {
        super(FEATURE_NAME);
        this.matchToWholeString = matchToWholeString;
    }

    @Override
    public Collection<Feature> extract(Document doc, F focusAnnotation) {
        Matcher m = getNumberPattern().matcher(focusAnnotation.getText());
        // find on the anchored pattern amounts to a whole-string match. The text is not trimmed,
        // so " 12" fails the anchored form.
        return Collections.singletonList(m.find() ? POSITIVE_FEATURE : NEGATIVE_FEATURE);
    }

    /**
     * The legacy form over annotations: one feature, "1" when the untrimmed covered text holds (or,
     * matching the whole string, is) a digit-group number, otherwise "0".
     */
    @Override
    public Collection<org.cleartk.ml.Feature> extract(com.dorsadex.vds.nlp.fe.Document view, Annotation focus) {
        boolean matches = getNumberPattern().matcher(focus.getCoveredText()).find();
        return Collections.singletonList(new org.cleartk.ml.Feature(FEATURE_NAME, (matches ? "1" : "0")));
    }

    private Pattern getNumberPattern() {
        // Both patterns are precompiled statics, so this only picks one.
        return this.matchToWholeString ? NUMBER_PATTERN_WHOLE_STRING : NUMBER_PATTERN_PARTIAL_STRING;
    }
}
