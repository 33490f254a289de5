/*
 * Emits a single TRUE feature when a token's whole trimmed text matches a regex fixed at
 * construction, and nothing otherwise.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.util.RegexpUtils;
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
 * Creates single binary feature. Matches the trimmed covered text with supplied regex. Feature's name will have 'Regex_' prefix before regex itself.
 */
public class RegexMatchFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String PREFIX = "Regex_";

    private final String regex;
    private final Pattern pattern;

    public RegexMatchFE(String name, String regex) {
        super(name);
        this.regex = regex;
        // The pattern is prepared once here and reused for every token.
        this.pattern = RegexpUtils.pattern(regex);
    }

    public RegexMatchFE(String regex) {
        // The default name is the prefix plus the raw regex, e.g. "\d{6}" gives "Regex_\d{6}".
        this(PREFIX + regex, regex);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        String coveredText = focusAnnotation.getCoveredText();
        String trimmed = coveredText.trim();
        Matcher matcher = pattern.matcher(trimmed);
        // matches() needs the whole trimmed text to fit, so "\d+" accepts " 42 " but not "42a".
        if (matcher.matches()) {
            Feature feature = new Feature(getName(), Boolean.TRUE);
            return Collections.singletonList(feature);
        } else {
            // A miss yields no feature at all rather than a false one.
            return Collections.emptyList();
        }
    }
}
