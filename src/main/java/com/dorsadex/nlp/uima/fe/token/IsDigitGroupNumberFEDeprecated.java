package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Feature extractor that checks whether a text contains a numerical value which may be grouped in 
 * three-group order.
 * <p>e.g. for text '$2,300,000.00', 'sixth lease renewal for 100,000' the true is returned.
 * <p> The constructor parameter indicates whether the full text should be tested or only a partial match
 * will do
 *
 */
@Deprecated
public class IsDigitGroupNumberFEDeprecated<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "IDGN";
    /** captures numerical values not followed by a non separator digit, prefixed by an optional
          currency symbol and whitespace*/
    private static final String NUMBER_REGEX = "(?<=[^\\d,.]|^)(?>(?:\\s*[€£₤$￥¥]\\s*)?" +
    		"[0-9]{1,3}([,.]?[0-9]{1,3})*)(?=\\D|$)";
    private static final Pattern NUMBER_PATTERN_PARTIAL_STRING = Pattern.compile(NUMBER_REGEX,
    		Pattern.CASE_INSENSITIVE);
    private static final Pattern NUMBER_PATTERN_WHOLE_STRING = Pattern.compile("^" + NUMBER_REGEX + "$",
    		Pattern.CASE_INSENSITIVE);
    /** Should the whole string be tested or only a partial match will do? */
    private boolean matchToWholeString;
    /**
     * Defaults to whole-string matching.
     */
    public IsDigitGroupNumberFEDeprecated() {
        super(FEATURE_NAME);
        this.matchToWholeString = true;
    }
    
    public IsDigitGroupNumberFEDeprecated(boolean matchToWholeString) {
    	super(FEATURE_NAME);
    	this.matchToWholeString = matchToWholeString;
    }

    @Override
	public Collection<Feature> extract(Document document, FOCUS_T focusTokenAnnotation) throws FeatureExtractorException {
		// The text is not trimmed, so in whole-string mode surrounding whitespace fails the match,
		// except whitespace around a leading currency symbol.
		Matcher matcher=(matchToWholeString?NUMBER_PATTERN_WHOLE_STRING:
			NUMBER_PATTERN_PARTIAL_STRING).matcher(focusTokenAnnotation.getCoveredText());
        String value;
		value = matcher.find()?"1":"0";

		return Collections.singletonList(new Feature(FEATURE_NAME, value));
    }

}
