/*
 * Builds the single regex that the dictionary base annotator uses to find street addresses and PO
 * boxes. The base class passes the full street words from Road.csv into buildRegex as keywords. A
 * second provider over the same file collects column 1, and its entries become a quoted,
 * longest-first, case-sensitive alternation. The returned pattern tries the PO box branch first
 * and the street branch second.
 */
package com.dorsadex.vds.nlp.uima.annotator.ner;

import com.dorsadex.vds.nlp.uima.resource.ClassPathResource;
import com.dorsadex.vds.sdk.nlp.component.dictionary.CsvDictionaryKeywordProvider;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

/**
 * Finds street addresses ("12 Oak Hill Rd Suite 4B") and PO boxes ("P.O. Box 123"). Street words
 * come from the two columns of dictionary/Road.csv: the first column matches in any case, the
 * second (and its title-case form) case-sensitively.
 */
public class StreetNameRegexNerAnnotator2 extends BaseDictionaryNerAnnotator {

    private static final String ROAD_DICTIONARY = "dictionary/Road.csv";

    /**
     * Reads the same CSV as the keyword provider but collects only column 1. Entries that are not
     * already keywords are matched exactly as written, plus their title-case form.
     */
    private final CsvDictionaryKeywordProvider abbreviationProvider =
            new CsvDictionaryKeywordProvider(new ClassPathResource(ROAD_DICTIONARY)).setCsvColumnsToCollect(1);

    public StreetNameRegexNerAnnotator2(String mentionType) {
        super(mentionType, new CsvDictionaryKeywordProvider(new ClassPathResource(ROAD_DICTIONARY)), true);
    }

    @Override
    protected String buildRegex(Set<String> keywords) {
        // Removes duplicates and keeps insertion order. After the stable sort below, that order
        // decides between abbreviations of equal length.
        Set<String> abbreviations = new LinkedHashSet<>();
        for (String abbreviation : abbreviationProvider.getDictionary()) {
            // An abbreviation is skipped if it is already a full word or already recorded.
            if (!keywords.contains(abbreviation) && abbreviations.add(abbreviation)) {
                // Adds the title-case form too, e.g. "BLVD" gives "BLVD" and "Blvd".
                String capitalizedAbbreviation = WordUtils.capitalize(abbreviation.toLowerCase());
                if (!keywords.contains(capitalizedAbbreviation)) {
                    // The title-case form is skipped when it already appears among the
                    // case-insensitive keywords.
                    abbreviations.add(capitalizedAbbreviation);
                }
            }
        }
        // Always added, so the abbreviation alternation is never empty.
        abbreviations.add("BLDG");
        // Longest first, because regex alternation takes the first alternative that fits.
        Comparator<String> lengthDescComparator = (o1, o2) -> o2.length() - o1.length();
        // Blank entries are dropped so that no empty alternative can match. Quoting makes dots and
        // other metacharacters literal, so an entry such as "St." matches only that exact text.
        List<String> sortedAbbreviations = abbreviations.stream().filter(StringUtils::isNotBlank)
                .sorted(lengthDescComparator)
                .map(Pattern::quote)
                .collect(Collectors.toList());

        // This changes the caller's keyword set, so "Building" joins the case-insensitive word
        // branch; the set passed in must be modifiable.
        keywords.add("Building");
        // First alternative is a PO box with the number in group PO, e.g. "P.O. Box 123" or "PO
        // 42". Second is a number, then 1 to 5 capitalized words, then a case-sensitive
        // abbreviation or case-insensitive dictionary word, then an optional unit such as "Suite
        // 4B".
        return "\\b(" +
                "P\\.?\\s*O\\.?\\s*(?:(?i)Box)?[ ]{0,2}(?<PO>\\d{1,6})" + // PO Box
                ")|" +
                "\\b(?:\\d+\\s*(?:[A-Z](?:\\w)*\\s+){1,5}(?:" + // Street number + Street name of 1-5 capitalized words
                "(?:" + StringUtils.join(sortedAbbreviations, "|") + ")" + // Street abbreviations
                "|(?i:" +
                buildTokenSpaceRegex(keywords) +
                "))(?:\\s|\\b|$)(?i:(?:suite|ste|no|room|floor|fl)\\s*\\d*-?[\\dA-Z]*)?)\\b";
    }
}
