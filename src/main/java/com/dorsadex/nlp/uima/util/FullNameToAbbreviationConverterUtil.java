package com.dorsadex.nlp.uima.util;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class used to convert words from full name to their respective abbreviations and vice-versa
 */
public class FullNameToAbbreviationConverterUtil {

    protected Set<String> abbreviations = new HashSet<>();
    /**
     * Keyed by trimmed full name and holding only the first abbreviation read for each name.
     * HashMap order decides the order in which the replace methods apply the entries, except that
     * replaceFullNameToAbbreviation applies longer full names first.
     */
    protected final Map<String, String> fullNameToAbbreviationMap = new HashMap<>();

    /**
     * Constructor
     * @param resourcePath is the resource path used to read the mapping
     * @throws IOException
     */
    public FullNameToAbbreviationConverterUtil(final String resourcePath) throws IOException {
        this(resourcePath, null, null);
    }

    /**
     * Constructor
     * @param resourcePath is the resource path used to read the mapping
     * @param charset  is the charset used to read the mapping
     * @throws IOException
     */
    public FullNameToAbbreviationConverterUtil(final String resourcePath, final Charset charset) throws IOException {
        this(resourcePath, charset, null);
    }

    /**
     * Constructor
     * @param resourcePath is the resource path used to read the mapping
     * @param charset  is the charset used to read the mapping
     * @param csvFormat is the type of CSV format
     * @throws IOException
     */
    public FullNameToAbbreviationConverterUtil(final String resourcePath, final Charset charset, final CSVFormat csvFormat)
            throws IOException {
        // A null charset falls back to UTF-8, and a null format falls back to CSVFormat.DEFAULT.
        Charset csvCharset = charset;
        if (csvCharset == null) {
            csvCharset = Charsets.UTF_8;
        }
        CSVFormat format = csvFormat;
        if (format == null) {
            format = CSVFormat.DEFAULT;
        }
        // The resource path is resolved relative to this class. A missing resource gives a null
        // stream, and the reader constructor then throws NullPointerException rather than
        // IOException.
        try (CSVParser parser = new CSVParser(
                new InputStreamReader(FullNameToAbbreviationConverterUtil.class.getResourceAsStream(resourcePath), csvCharset),
                format)) {
            for (final CSVRecord record : parser) {
                // Column 0 is the full name and column 1 the abbreviation, both trimmed. A record
                // with only one column adds nothing.
                final String fullName = record.get(0).trim();
                if (record.size() > 1) {
                    final String abbreviation = record.get(1).trim();
                    // When a full name appears more than once, the first row's abbreviation is
                    // kept.
                    if (!fullNameToAbbreviationMap.containsKey(fullName)) {
                        fullNameToAbbreviationMap.put(fullName, abbreviation);
                    }
                }
            }
        }
    }

    /**
     * Replaces every full name which has a known abbreviation with that abbreviation
     * @param value is the text to search in
     * @param caseSenstive defines if the search is case sensitive
     * @param boundary is the alphabet used for boundaries
     * @param capitalize defines if the resulting word should be capitalized
     * @return the text with every full name, which has a known abbreviation, replaced with that abbreviation
     */
    public String replaceFullNameToAbbreviation(String value, final boolean caseSenstive, final String boundary,
            final boolean capitalize) {
        // The boundary goes into the pattern unescaped, so it must be a regex of bounded length,
        // such as a character class, to be legal inside the lookbehind. A blank boundary becomes
        // an empty lookaround that matches anywhere, so names are also replaced inside longer
        // words.
        String boundaryLetters = boundary;
        if (StringUtils.isBlank(boundary)) {
            boundaryLetters = "";
        }
        // Each entry runs on the output of the previous one, so longer full names are applied
        // first and are not split by shorter full names they contain.
        final List<String> fullNames = new ArrayList<>(fullNameToAbbreviationMap.keySet());
        Collections.sort(fullNames, new Comparator<String>() {
            @Override
            public int compare(final String a, final String b) {
                return Integer.compare(b.length(), a.length());
            }
        });
        for (final String fullName : fullNames) {
            final String abbreviation = fullNameToAbbreviationMap.get(fullName);
            if (caseSenstive) {
                // Capitalizing lowercases first, so "NY" becomes "Ny" and "NEW YORK" becomes "New
                // York". The replacement string is quoted, so a "$" or backslash in a mapped
                // value is written literally.
                value = value.replaceAll("(?<=" + boundaryLetters + ")(" + Pattern.quote(fullName) + ")(?=" + boundaryLetters + ")",
                        Matcher.quoteReplacement(capitalize ? WordUtils.capitalize(abbreviation.toLowerCase()) : abbreviation));
            } else {
                value = value.replaceAll(
                        "(?i)(?<=" + boundaryLetters + ")(" + Pattern.quote(fullName) + ")(?=" + boundaryLetters + ")",
                        Matcher.quoteReplacement(capitalize ? WordUtils.capitalize(abbreviation.toLowerCase()) : abbreviation));
            }
        }
        return value;
    }

    /**
     * Replaces every abbreviation which has a known full name with that full name
     * @param value is the text to search in
     * @param caseSenstive defines if the search is case sensitive
     * @param boundary is the alphabet used for boundaries
     * @param capitalize defines if the resulting word should be capitalized
     * @return the text with every abbreviation, which has a known full name, replaced with that full name
     */
    public String replaceAbbreviationToFullName(String value, final boolean caseSenstive, final String boundary,
            final boolean capitalize) {
        // Follows the same boundary rules as replaceFullNameToAbbreviation, but searches for the
        // abbreviation and writes the full name.
        String boundaryLetters = boundary;
        if (StringUtils.isBlank(boundary)) {
            boundaryLetters = "";
        }
        for (final String fullName : fullNameToAbbreviationMap.keySet()) {
            final String abbreviation = fullNameToAbbreviationMap.get(fullName);
            if (caseSenstive) {
                // When several full names share one abbreviation, the first entry iterated
                // rewrites the matches. Later entries then find none, unless the written full name
                // itself contains the abbreviation.
                value = value.replaceAll("(?<=" + boundaryLetters + ")(" + Pattern.quote(abbreviation) + ")(?=" + boundaryLetters + ")",
                        Matcher.quoteReplacement(capitalize ? WordUtils.capitalize(fullName.toLowerCase()) : fullName));
            } else {
                value = value.replaceAll(
                        "(?i)(?<=" + boundaryLetters + ")(" + Pattern.quote(abbreviation) + ")(?=" + boundaryLetters + ")",
                        Matcher.quoteReplacement(capitalize ? WordUtils.capitalize(fullName.toLowerCase()) : fullName));
            }
        }
        return value;
    }

    /**
     * Replaces every full name which has a known full name with that full name
     * @param value is the text to search in
     * @param caseSenstive defines if the search is case sensitive
     * @param boundary is the alphabet used for boundaries
     * @param capitalize defines if the resulting word should be capitalized
     * @return the text with every full name, which has a known full full name, replaced with that full name
     */
    public String replaceFullNameToFullName(String value, final boolean caseSenstive, final String boundary,
            final boolean capitalize) {
        String boundaryLetters = boundary;
        if (StringUtils.isBlank(boundary)) {
            boundaryLetters = "";
        }
        // Each full name is rewritten as the map's own spelling. With capitalize false a
        // case-sensitive pass leaves the text as it was. With capitalize true, "new YORK" matched
        // case-insensitively against "New York" becomes "New York".
        for (final String fullName : fullNameToAbbreviationMap.keySet()) {
            if (caseSenstive) {
                value = value.replaceAll("(?<=" + boundaryLetters + ")(" + Pattern.quote(fullName) + ")(?=" + boundaryLetters + ")",
                        Matcher.quoteReplacement(capitalize ? WordUtils.capitalize(fullName.toLowerCase()) : fullName));
            } else {
                value = value.replaceAll(
                        "(?i)(?<=" + boundaryLetters + ")(" + Pattern.quote(fullName) + ")(?=" + boundaryLetters + ")",
                        Matcher.quoteReplacement(capitalize ? WordUtils.capitalize(fullName.toLowerCase()) : fullName));
            }
        }
        return value;
    }
    
    /**
     * Replaces every abbreviation which has a known abbreviation with that abbreviation
     * @param value is the text to search in
     * @param caseSenstive defines if the search is case sensitive
     * @param boundary is the alphabet used for boundaries
     * @param capitalize defines if the resulting word should be capitalized
     * @return the text with every abbreviation, which has a known abbreviation, replaced with that abbreviation
     */
    public String replaceAbbreviationToAbbreviation(String value, final boolean caseSenstive, final String boundary,
            final boolean capitalize) {
        String boundaryLetters = boundary;
        if (StringUtils.isBlank(boundary)) {
            boundaryLetters = "";
        }
        // Matched abbreviations are rewritten in the mapping's spelling, or capitalized when
        // requested.
        for (final String fullName : fullNameToAbbreviationMap.keySet()) {
            final String abbreviation = fullNameToAbbreviationMap.get(fullName);
            if (caseSenstive) {
                value = value.replaceAll("(?<=" + boundaryLetters + ")(" + Pattern.quote(abbreviation) + ")(?=" + boundaryLetters + ")",
                        Matcher.quoteReplacement(capitalize ? WordUtils.capitalize(abbreviation.toLowerCase()) : abbreviation));
            } else {
                value = value.replaceAll(
                        "(?i)(?<=" + boundaryLetters + ")(" + Pattern.quote(abbreviation) + ")(?=" + boundaryLetters + ")",
                        Matcher.quoteReplacement(capitalize ? WordUtils.capitalize(abbreviation.toLowerCase()) : abbreviation));
            }
        }
        return value;
    }
}
