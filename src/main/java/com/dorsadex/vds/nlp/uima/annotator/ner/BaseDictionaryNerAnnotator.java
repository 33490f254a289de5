package com.dorsadex.vds.nlp.uima.annotator.ner;

import com.dorsadex.nlp.uima.util.regex.JavaPattern;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.nlp.component.annotator.PatternCache;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseRegexNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.dictionary.DictionaryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Performs extraction of mentions with particular type based on list of keywords.
 */
public class BaseDictionaryNerAnnotator extends BaseRegexNerAnnotator {

    private DictionaryProvider<String> keywordDataProvider;
    /**
     * Stays true for the two-argument constructor, so matching is case sensitive unless the caller
     * passes false.
     */
    private boolean isCaseSensitive = true;

    /**
     * Creates new instance.
     *
     * @param mentionType         mention type
     * @param keywordDataProvider provider of keywords which should be extracted
     */
    public BaseDictionaryNerAnnotator(String mentionType, DictionaryProvider<String> keywordDataProvider) {
        super(mentionType);
        this.keywordDataProvider = keywordDataProvider;
    }

    /**
     * Creates new instance.
     *
     * @param mentionType         mention type
     * @param keywordDataProvider provider of keywords which should be extracted
     * @param isCaseSensitive     is keywords case sensitive or not
     */
    public BaseDictionaryNerAnnotator(String mentionType, DictionaryProvider<String> keywordDataProvider, boolean isCaseSensitive) {
        super(mentionType);
        this.keywordDataProvider = keywordDataProvider;
        this.isCaseSensitive = isCaseSensitive;
    }

    /**
     * Builds and compiles the keyword pattern on initialization.
     */
    @Override
    @OnInit
    public void initialize() {
        // Copying into a HashSet drops duplicate keywords before the emptiness check; an empty
        // dictionary fails initialization with SdkException instead of building an empty
        // alternation.
        Set<String> keywords = new HashSet<>(keywordDataProvider.getDictionary());

        if (CollectionUtils.isEmpty(keywords)) {
            throw new SdkException(String.format("Empty keywords for mention type %s", mentionType));
        }
        String regex = buildRegex(keywords);
        compilePattern(regex);
    }

    /**
     * Method to create regex pattern. Given a set of keywords, definitions should be created in this method.
     *
     * @param keywords keywords that must be taken into account when creating a regular expression.
     * @return a regular expression to extract keywords.
     */
    protected String buildRegex(Set<String> keywords) {
        // Longest keywords go first because the alternation takes the first alternative that fits.
        // For "New York City", "New York" also ends at a space, so it would win if listed earlier.
        // Lengths are non-negative, so the subtraction cannot overflow.
        Comparator<String> lengthComparator = (string1, string2) -> string2.length() - string1.length();

        List<String> sortedQuotedKeywords = keywords.stream()
                .filter(StringUtils::isNotBlank)
                .sorted(lengthComparator)
                .map(Pattern::quote)
                .collect(Collectors.toList());
        // Keywords are quoted, so regex characters in them match literally. The lookbehind and
        // lookahead allow a match only after whitespace, the start or punctuation, and only before
        // whitespace, the end or punctuation. This keeps a keyword from matching inside a longer
        // word.
        return new StringBuilder("(?s)(?<=\\s|^|\\p{Punct})(?:(?:")
                .append(StringUtils.join(sortedQuotedKeywords, ")|(?:"))
                .append("))(?=\\s|$|\\p{Punct})")
                .toString();
    }

    /**
     * Method to compile regex pattern, case insensitive unless the annotator is case sensitive.
     *
     * @param regex standard regular expression
     */
    protected void compilePattern(String regex) {
        if (isCaseSensitive) {
            super.pattern = new JavaPattern(PatternCache.getPattern(regex));
        } else {
            super.pattern = new JavaPattern(PatternCache.getPattern(regex, Pattern.CASE_INSENSITIVE));
        }
    }

    /**
     * Method to create regex pattern with tokens spaces. Given a set of keywords, definitions should be created in this method.
     * <p>Tokens can be divided by spaces and puncts. A pattern like a "[\\s\\p{Punct}]*" will be inserted between tokens.</p>
     *
     * @param keywords keywords that must be taken into account when creating a regular expression.
     * @return a regular expression to extract keywords.
     */
    protected String buildTokenSpaceRegex(Set<String> keywords) {
        List<String> and_regex_list = new ArrayList<>();
        List<String> items = new ArrayList<>(keywords);
        // Sorting uses the original keyword length, before spaces and punctuation are collapsed.
        items.sort((o1, o2) -> o2.length() - o1.length());  // max length first

        for (String k : items) {
            if (StringUtils.isBlank(k)) {
                continue;
            }

            // Example: "U.S.-based" becomes "U S based", which yields
            // \QU\E[\s\p{Punct}]*\QS\E[\s\p{Punct}]*\Qbased\E. The separator may be empty, so
            // "USbased" matches too.
            String collapsedSpaces = k.replaceAll("[\\s\\p{Punct}]+", " "); // collapse spaces and punct.
            // Convert each item to regex with whitespaces and punctuation
            List<String> elements = Arrays.asList(collapsedSpaces.split(" "));
            // A leading space or punctuation mark makes split return an empty first element, which
            // is dropped here.
            elements = elements.stream().filter( StringUtils::isNotBlank ).map(Pattern::quote).collect(Collectors.toList());
            and_regex_list.add(StringUtils.join(elements, "[\\s\\p{Punct}]*"));
        }

        return new StringBuilder("(?s)(?<=\\s|^|\\p{Punct})(?:(?:")
                .append(StringUtils.join(and_regex_list, ")|(?:"))
                .append("))(?=\\s|$|\\p{Punct})")
                .toString();
    }
}
