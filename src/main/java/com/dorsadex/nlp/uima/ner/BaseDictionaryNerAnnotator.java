/*
 * Finds dictionary terms in text with a single regular expression. During initialize, a subclass
 * names the dictionary file and loadDictionary reads it from a folder or the classpath into
 * keyWords. buildRegex then joins the terms into one alternation, and compilePattern compiles it
 * according to isCaseSensitive. findNERs returns each match with its character offsets, and the
 * base class turns those into annotations.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.common.base.Charsets;
import com.dorsadex.nlp.uima.util.TrainingDataPreparationUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.resource.ResourceInitializationException;

public abstract class BaseDictionaryNerAnnotator extends BaseNerAnnotator {
    public static final String PARAM_DICTIONARY_FOLDER_PATH = "dictionaryFolderPath";

    @ConfigurationParameter(name = PARAM_DICTIONARY_FOLDER_PATH, mandatory = false)
    protected String dictionaryFolderPath;
    /**
     * Read only inside compilePattern, so a subclass must set it before calling super.initialize;
     * false compiles with CASE_INSENSITIVE.
     */
    protected boolean isCaseSensitive = false;
    protected java.util.regex.Pattern patternRegex;
    /**
     * Replaced wholesale by readDictionary; it stays empty if loading failed, which initialize
     * then rejects.
     */
    protected Set<String> keyWords = new HashSet<>();

    @Override
    public void initialize(UimaContext uContext) throws ResourceInitializationException {
        super.initialize(uContext);
        if (StringUtils.isBlank(getDictionaryFileName())) {
            throw new ResourceInitializationException();
        }
        // loadDictionary logs and swallows read errors, so a missing or unreadable dictionary only
        // shows up here as an empty keyWords set.
        loadDictionary();
        if (CollectionUtils.isEmpty(keyWords)) {
            throw new ResourceInitializationException();
        }
        String regex = buildRegex(keyWords);
        compilePattern(regex);
    }


    @Override
    public List<NER> findNERs(String text) {
        List<NER> result = new ArrayList<>();
        if (StringUtils.isNotBlank(text)) {
            // patternRegex exists only after initialize; matches never overlap because each find
            // continues after the previous match end.
            Matcher matcher = patternRegex.matcher(text);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                String str;
                if (StringUtils.isNotBlank(str = matcher.group())) {
                    result.add(new NER(str, start, end));
                }
            }
        }
        return result;
    }

    protected String buildRegex(Set<String> keywords) {
        // Longest keywords come first because regex alternation takes the first alternative that
        // fits. With "New York" and "New York City", the text "New York City" yields the whole
        // phrase instead of stopping at "New York".
        Comparator<String> comparator = ((s1, s2) -> s2.length() - s1.length());
        List<String> quotedKeywords = keywords.stream().filter(StringUtils::isNotBlank)
                .sorted(comparator)
                .map(Pattern::quote)
                .collect(Collectors.toList());
        // The lookbehind and lookahead require whitespace, punctuation or a text edge on each
        // side, so "Ford" is not found inside "Fordham" but is found in "(Ford)".
        return "(?s)(?<=\\s|^|\\p{Punct})(?:(?:"
                + StringUtils.join(quotedKeywords, ")|(?:")
                + "))(?=\\s|$|\\p{Punct})";

    }

    /**
     * Variant that tolerates different separators: each keyword is cut into tokens at whitespace
     * or punctuation, and the tokens are joined by [\s\p{Punct}]*, so "Rolls-Royce" also matches
     * "Rolls Royce", "Rolls - Royce" and "RollsRoyce".
     */
    protected String buildTokenSpaceRegex(Set<String> keywords) {

        List<String> keywordPatterns = new ArrayList<>();
        List<String> keywordsList = new ArrayList<>(keywords);
        keywordsList.sort(((s1, s2) -> s2.length() - s1.length()));
        for (String str : keywordsList) {
            if (!StringUtils.isBlank(str)) {
                String s = str.replaceAll("[\\s\\p{Punct}]+", " ");
                // A leading separator leaves an empty first token, which the following filter
                // drops along with any other blank piece.
                List<String> tokens = Arrays.asList(s.split(" "));
                tokens = tokens.stream().filter(StringUtils::isNotBlank)
                        .map(Pattern::quote)
                        .collect(Collectors.toList());
                String keywordPattern = StringUtils.join(tokens, "[\\s\\p{Punct}]*");
                keywordPatterns.add(keywordPattern);
            }
        }
        return "(?s)(?<=\\s|^|\\p{Punct})(?:(?:"
                + StringUtils.join(keywordPatterns, ")|(?:")
                + "))(?=\\s|$|\\p{Punct})";

    }

    /**
     * Abbreviations are matched exactly as written, while keywords go through the token-window
     * expression, with a window of 10, behind an inline (?i) that makes only that branch
     * case-insensitive.
     */
    protected String buildRegexWithAbbr(Set<String> keywords, Set<String> abbreviations) {
        Comparator<String> comparator = ((s1, s2) -> s2.length() - s1.length());
        List<String> quotedAbbreviations = abbreviations.stream()
                .filter(StringUtils::isNotBlank)
                .sorted(comparator)
                .map(Pattern::quote)
                .collect(Collectors.toList());
        return ("(?<=\\s|^|\\p{Punct})(?:(?:" + StringUtils.join(quotedAbbreviations, ")|(?:") + ")|(?:(?i)" + buildTokenWindowRegex(keywords, 10) + "))" + "(?=\\s|$|\\p{Punct})");
    }

    protected String buildTokenWindowRegex(Set<String> keywords, int window) {
        return TrainingDataPreparationUtilities.buildTokenWindowRegex(keywords, window);
    }

    protected void compilePattern(String regex) {
        if (isCaseSensitive) {
            patternRegex = Pattern.compile(regex);
        } else {
            patternRegex = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        }
    }

    /**
     * Keeps every non-blank line unchanged, without trimming, so surrounding spaces become part of
     * the keyword; repeated lines collapse into one set entry.
     */
    protected void readDictionary(Reader reader) throws IOException {
        keyWords = IOUtils.readLines(reader)
                .stream()
                .filter(StringUtils::isNotBlank)
                .sorted(Collections.reverseOrder())
                .collect(Collectors.toSet());
    }

    protected void loadDictionary() {
        if (dictionaryFolderPath != null) {
            // With a folder configured, the file is read from disk; otherwise it comes from the
            // classpath under /dictionary/.
            File f = new File(dictionaryFolderPath + "/" + getDictionaryFileName());
            try (Reader reader = new InputStreamReader(new FileInputStream(f), getDictionaryCharset())) {
                readDictionary(reader);
            } catch (Exception e) {
                getLogger().warn("Error reading file: " + f.getAbsolutePath() + " for: " + this.getClass().getSimpleName(), e);
            }
        } else {
            // A missing classpath resource gives a null stream, which InputStreamReader rejects,
            // so it lands in the catch below like any other failure.
            try (Reader reader = new InputStreamReader(this.getClass().getResourceAsStream("/dictionary/" +
                    getDictionaryFileName()), getDictionaryCharset())) {
                readDictionary(reader);
            } catch (Exception e) {
                getLogger().warn("Error reading file" + getDictionaryFileName() + " for: " + this.getClass().getSimpleName(), e);
            }
        }
    }

    protected abstract String getDictionaryFileName();

    /**
     * Override for dictionaries not stored as UTF-8.
     */
    protected Charset getDictionaryCharset() {
        return Charsets.UTF_8;
    }
}
