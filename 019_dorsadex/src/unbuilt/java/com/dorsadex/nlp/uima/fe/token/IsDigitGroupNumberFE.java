package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Feature extractor is designed for searching numbers expressed in digits and
 * grouped by commas or periods, optionally preceded by a currency symbol.
 * By default the whole covered text has to be such a number; otherwise it is
 * enough that the covered text contains one.
 */
public class IsDigitGroupNumberFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "IDGN";

    /**
     * The lookarounds stop a match from starting or ending inside a digit run or just after a
     * separator. Separators are optional, so "12345" matches, as does "$ 1,234.56".
     */
    private static final String NUMBER_REGEX =
            "(?<=[^\\d,.]|^)" +
                    "(?>(?:\\s*[€£₤$￥¥]\\s*)?[0-9]{1,3}([,.]?[0-9]{1,3})*)" +
                    "(?=\\D|$)";

    private static final Pattern NUMBER_PATTERN_PARTIAL_STRING = Pattern.compile(NUMBER_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Anchored, so find() acts as a full match. The text is not trimmed, so "1,234," fails.
     */
    private static final Pattern NUMBER_PATTERN_WHOLE_STRING =
            Pattern.compile("^" + NUMBER_REGEX + "$", Pattern.CASE_INSENSITIVE);

    private boolean matchToWholeString;

    public IsDigitGroupNumberFE() {
        super(FEATURE_NAME);
        matchToWholeString = true;
    }

    public IsDigitGroupNumberFE(boolean matchToWholeString) {
        super(FEATURE_NAME);
        this.matchToWholeString = matchToWholeString;
    }

    @Override
    public Collection<Feature> extract(Document view, FOCUS_T focus) throws FeatureExtractorException {
        String value = focus.getCoveredText();
        boolean matches = (matchToWholeString ? NUMBER_PATTERN_WHOLE_STRING : NUMBER_PATTERN_PARTIAL_STRING)
                .matcher(value)
                .find();
        return Collections.singletonList(new Feature(FEATURE_NAME, (matches ? "1" : "0")));
    }
}
