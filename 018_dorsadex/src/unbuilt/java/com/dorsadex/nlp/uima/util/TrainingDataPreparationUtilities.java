/*
 * Static helpers for preparing training text: writing a file, reading the text behind a URL,
 * building a regex that finds phrases token by token with a bounded gap, and masking regex
 * matches. buildTokenWindowRegex turns each phrase into a pattern through
 * buildTokenWindowRegexOnPhrase and joins the patterns as alternatives.
 * replaceWithSameLengthOfChars overwrites each match through replaceByLocationWithChars, so the
 * text keeps its length and every character offset.
 */
package com.dorsadex.nlp.uima.util;

import com.google.common.base.Joiner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.ranges.RangeException;

public class TrainingDataPreparationUtilities {

    public enum TrainingDataType {JSON, CSV1, CSV_MANY}

    private TrainingDataPreparationUtilities() {
    }

    public static void writeTextToFile(File file, String text)
            throws IOException {
        // Files.delete throws IOException if the existing file cannot be removed, and then nothing
        // is written.
        if (file.exists()) {
            Files.delete(file.toPath());
        }
        FileUtils.write(file, text, StandardCharsets.UTF_8);
    }

    public static String readTextFromUrl(String myUrl)
            throws
            IOException {
        // An empty URL returns an empty string without opening a connection; a null URL throws
        // NullPointerException here.
        if (myUrl.isEmpty()) {
            return "";
        }
        URL url = new URL(myUrl);

        StringBuilder sb = new StringBuilder();

        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // readLine strips line terminators, so lines are joined with no separator; bytes
                // are decoded with the platform default charset.
                sb.append(inputLine);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a regex matching any of the phrases, longest first, where the tokens of a phrase may be
     * separated by whitespace/punctuation or by up to {@code windowSize} arbitrary characters.
     */
    public static String buildTokenWindowRegex(Set<String> phraseSet, int windowSize) {
        // The window size must be from 0 to 100; any other value is rejected with a DOM
        // RangeException before any regex is built.
        if (windowSize < 0 || windowSize > 100) {
            throw new RangeException(RangeException.BAD_BOUNDARYPOINTS_ERR,
                    "Window Size [" + windowSize + "] should >= 0 and <= 100");
        }
        List<String> regexList = new ArrayList<>();
        List<String> phraseList = new ArrayList<>(phraseSet);
        // Longest phrases come first because Java tries alternatives left to right, so "new york
        // city" wins over "new york" when both match at the same start.
        phraseList.sort((s1, s2) -> s2.
                length() - s1.length());
        for (String ph : phraseList) {
            String tmpRegexPhraseSubstring = buildTokenWindowRegexOnPhrase(ph, windowSize);
            if (tmpRegexPhraseSubstring != null) {
                regexList.add(tmpRegexPhraseSubstring);
            }
        }
        // The lookbehind and lookahead make a match start and end at whitespace, punctuation or a
        // string edge, so a phrase never matches inside a word; (?s) lets the window's dot span
        // newlines.
        String regex = "(?s)(?<=\\s|^|\\p{Punct})" + "(?:(?:" + StringUtils.join(regexList, ")|(?:") + "))" +
                "(?=\\s|$|\\p{Punct})";
        return regex;
    }

    public static String buildTokenWindowRegexOnPhrase(String phrase, int windowSize) {
        if (StringUtils.isBlank(phrase)) {
            return null;
        }
        // Runs of whitespace and punctuation collapse to one space, e.g. "New-York, NY" becomes
        // "New York NY" with tokens New, York and NY; a leading separator yields an empty first
        // token that the blank filter drops.
        phrase = phrase.replaceAll("[\\s\\p{Punct}]+", " ");
        List<String> tokenList = Arrays.asList(phrase.split(" "));
        List<String> regexTokenList = tokenList.stream()
                .filter(StringUtils::isNotBlank)
                .map(Pattern::quote)
                .collect(Collectors.toList());
        // Between tokens the gap is either any run of separators or up to windowSize arbitrary
        // characters; with window 5, "a b" matches both "a, b" and "a xyz b". A single token
        // yields just its quoted literal.
        return StringUtils.join(regexTokenList, "(?:(?:[\\s\\p{Punct}]*)|(?:.{0," + windowSize + "}))");
    }

    public static String replaceWithSameLengthOfChars(String text, String regex, char replacementChar) {
        int flags = Pattern.DOTALL;
        Pattern p = Pattern.compile(regex, flags);
        Matcher matcher = p.matcher(text);
        // The matcher keeps scanning the original string while text is rebuilt; because each
        // replacement has the match's length, later match offsets still line up, e.g. regex \d+
        // with '#' turns "call 555 now" into "call ### now".
        while (matcher.find()) {
            text = replaceByLocationWithChars(text, replacementChar, matcher.start(), matcher.end());
        }
        return text;
    }

    public static String replaceByLocationWithChars(String text, char replacementChar, int start, int end) {
        // end - start copies of the character fill the half-open range [start, end); start must
        // not exceed end, and both must lie within text.
        return text.substring(0, start) + Joiner.on("").
                join(Collections.nCopies(end - start, replacementChar)) + text.substring(end);
    }
}
