/*
 * Scans text with the configured regex and keeps only the group-1 captures found in the ISO 3166-1
 * alpha-2 and alpha-3 code set. That set is loaded once in initialize(). Each kept code becomes an
 * element whose offsets are those of group 1, not of the whole match.
 */
package com.dorsadex.vds.nlp.uima.annotator.ner;

import com.dorsadex.nlp.uima.util.Iso31661;
import com.dorsadex.nlp.uima.util.regex.RegexMatcher;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.nlp.component.annotator.PatternType;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseRegexNerAnnotator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds ISO 3166-1 alpha-2 and alpha-3 country codes. The regex must hold the candidate code in
 * group 1; a candidate becomes an entity only if it is a known code, compared case-sensitively.
 */
public class CountryCodeNerAnnotator extends BaseRegexNerAnnotator {

    /**
     * Filled only by initialize(). Before that runs, every lookup fails and doFindNERs returns an
     * empty list.
     */
    private final Set<String> countryCodes = new HashSet<>();

    public CountryCodeNerAnnotator(String mentionType, String regex) {
        super(mentionType, regex, PatternType.JAVA);
    }

    @Override
    @OnInit
    public void initialize() {
        // The base initialization runs first, before the code set is added.
        super.initialize();
        countryCodes.addAll(Iso31661.getAlpha2Codes());
        countryCodes.addAll(Iso31661.getAlpha3Codes());
    }

    @Override
    public List<ElementDTO> doFindNERs(String text) {
        List<ElementDTO> found = new ArrayList<>();
        // Null, empty or whitespace-only text returns the empty list before any matcher is built.
        if (StringUtils.isBlank(text)) {
            return found;
        }
        RegexMatcher m = pattern.matcher(text);
        // The next search starts at the end of group 1, not of the whole match. A shared delimiter
        // can then start the next token, so "US UK" yields both.
        for (int i = 0; i <= text.length() && m.find(i); i = m.end(1)) {
            String code = m.group(1);
            // A match whose group 1 is not a known code adds nothing, but the loop still moves the
            // search start to the end of group 1.
            if (countryCodes.contains(code)) {
                found.add(new ElementDTO(code, m.start(1), m.end(1)));
            }
        }
        return found;
    }
}
