/*
 * Helpers for preparing training text. They wrap raw text and a gold value in the JSON document
 * form that DocumentParserUtils reads back. They also strip or inject HTML tags with regular
 * expressions, read text from a URL, build token-window regexes for finding phrases, and locate or
 * mask regex matches. Every method is static and stateless. removeHtml chains the tag helpers:
 * link tags first, then script blocks, then any remaining tag.
 */
package com.dorsadex.nlp.uima.util;

import com.google.common.base.Joiner;
import com.dorsadex.nlp.uima.docparser.json.JsonDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.ranges.RangeException;

/**
 * Utilities to help prepare training data
 */
public class TrainingDataPreparationUtilities {

    public enum TrainingDataType {
        JSON, CSV1, CSV_MANY
    }

    private TrainingDataPreparationUtilities() {
    }

    public static String prepareJsonDocString(String fileContent, String extractedValue) {

        // The whole text becomes a single text part, so DocumentParserUtils.getContent returns it
        // unchanged.
        JsonDocument jsonDocument = new JsonDocument();
        jsonDocument.setGoldValue(extractedValue);
        jsonDocument.setTextParts(Arrays.asList(fileContent));
        return GsonUtils.GSON.toJson(jsonDocument);
    }

    public static void writeTextToFile(File fileToWrite, String fileJsonContent) throws IOException {
    	// Deleting first means the write fully replaces an older file. FileUtils.write without a
    	// charset uses the platform default encoding.
    	if (fileToWrite.exists()) {
    		// delete older version of file
        	fileToWrite.delete();
        }

        FileUtils.write(fileToWrite, fileJsonContent);
    }

    public static String removeHtmlTags(String content) {
        //remove html tags
        char replace = ' ';
        // (?s) lets a tag span lines, and .*? stops at the first '>'. Each tag becomes a space and
        // whitespace runs collapse, so "<b>Hi</b>\n there" becomes " Hi there".
        return content.replaceAll("(?s)<.*?>", String.valueOf(replace))
                .replaceAll("\\s+", " ");
    }

    public static String removeHtml(String content) {
        return removeHtmlAndScriptTags(removeLinkTags(content));
    }

    public static String removeScriptTags(String content) {
        // Each script block ends at its first closing tag, and its body is removed along with the
        // tags.
        return content.replaceAll("(?s)<script.*?</script>", "");
    }

    public static String removeLinkTags(String content) {
        // Matches opening, closing and self-closing link tags with any attributes.
        return content.replaceAll("(?s)<\\/?link[^>]*?\\/?>", "");
    }

    public static String removeHtmlAndScriptTags(String content) {
        return removeHtmlTags(removeScriptTags(content));
    }


    public static String readTextFromUrl(String strUrl) throws IOException {

        if (strUrl.isEmpty()) {
            return "";
        }

        URL url = new URL(strUrl);

        StringBuilder text = new StringBuilder();
        // The reader uses the platform default charset, and readLine drops line breaks, so lines
        // are joined with no separator.
        try (BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(url.openStream()))) {

            String line;
            while ((line = bufferedreader.readLine()) != null) {
                text.append(line);
            }
        }

        return text.toString();
    }

    public static String injectExtractionTag(String content, int start, int end, Map.Entry<String, String> extractionData) {

        // Requires 0 <= start <= end <= length, and the value goes into the attribute as is. For
        // example, "abc def" with start 4, end 7, key span and value x wraps "def" in a span
        // carrying data-value="x".
        return content.substring(0, start)
                + "<" + extractionData.getKey() + " inject=\"true\" class=\"extraction-tag\" data-value=\""
                + extractionData.getValue() + "\">"
                + content.substring(start, end) + "</" + extractionData.getKey() + ">" + content.substring(end);
    }

    public static String injectCssAndJavaScript(String content) {

        // Content that already names these files is returned unchanged, so repeated calls inject
        // only once.
        if (content.contains("ie_browse.css") || content.contains("ie_browse.js")) {
            return content;
        }

        // The tags go just before the first "<page " element; without one, the content is returned
        // unchanged.
        int index = content.indexOf("<page ");
        if (index < 0) {
            return content;

        }

        String cssAndJavaScript = "<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.8.3/jquery.min.js\" type=\"text/javascript\"></script><script src=\"https://assets.example/ocr/ocr-xml-viewer-0.3-scale-to-width.js\"></script><script src=\"http://assets.example/rnd/ie_browse.js\"></script><link href=\"http://assets.example/rnd/ie_browse.css\" rel=\"stylesheet\" type=\"text/css\"/><link href=\"https://assets.example/ocr/ocr-xml-viewer-0.3-scale-to-width.css\" rel=\"stylesheet\" type=\"text/css\"/>";

        String beforePage = content.substring(0, index);
        String fromPage = content.substring(index);
        return beforePage + cssAndJavaScript + fromPage;
    }

    public static String replaceCssAndJs(String content) {

        if (content.contains("ie_browse.css") || content.contains("ie_browse.js")) {
            return content;
        }

        int index = content.indexOf("<page ");
        if (index < 0) {
            return content;
        }

        // Strips every existing script and link tag before injecting, so only the injected set
        // remains.
        content = removeScriptTags(content);
        content = removeLinkTags(content);
        content = injectCssAndJavaScript(content);

        return content;
    }

    /**
     * Build a regex which looking for tokens from given phrases, but the token matching should also apply a sliding window by given size (cannot exceed 100)
     * @param tokens phrase/tokens lists, blank phrases are skipped
     * @param windowSize sliding window size, must >= 0 and <= 100
     * @return token regex with sliding window
     */
    public static String buildTokenWindowRegex(Set<String> tokens, int windowSize) {
        if (windowSize < 0 || windowSize > 100) {
            throw new RangeException((short) 1, "Window Size [" + windowSize + "] should >= 0 and <= 100");
        }
        List<String> patterns = new ArrayList<>();
        List<String> sortedTokens = new ArrayList<>(tokens);
        // Longer phrases come first, so the alternation tries them before shorter phrases that
        // could match their prefix.
        sortedTokens.sort((s1, s2) -> s2.length() - s1.length());
        for (String token : sortedTokens) {
            String oneTokenRegex = buildTokenWindowRegexOnPhrase(token, windowSize);
            if (oneTokenRegex != null) {
                patterns.add(oneTokenRegex);
            }
        }
        // The lookarounds require whitespace, punctuation or a text edge on both sides, so a
        // phrase never matches inside a longer word.
        return "(?s)(?<=\\s|^|\\p{Punct})(?:(?:" + StringUtils.join(patterns, ")|(?:") + "))(?=\\s|$|\\p{Punct})";
    }


    public static String buildTokenWindowRegexOnPhrase(String token, int windowLength) {
        if (StringUtils.isBlank(token)) {
            return null;
        }
        // collapse whitespace and punctuation runs into single spaces before splitting into words
        token = token.replaceAll("[\\s\\p{Punct}]+", " ");
        String[] words = token.split(" ");
        List<String> pieces = Arrays.stream(words).filter(StringUtils::isNotBlank).map(Pattern::quote).collect(Collectors.toList());
        // "New York" with window 5 gives \QNew\E(?:(?:[\s\p{Punct}]*)|(?:.{0,5}))\QYork\E,
        // allowing separators or up to 5 arbitrary characters between the words. A token made only
        // of punctuation yields an empty string, not null.
        return StringUtils.join(pieces, "(?:(?:[\\s\\p{Punct}]*)|(?:.{0," + windowLength + "}))");
    }

    /**
     * Replace all matched contents from source with same length of replacement char.
     */
    public static String replaceWithSameLengthOfChars(String source, String regex, char replacement) {
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(source);
        // The matcher keeps scanning the original string. Each replacement has the same length as
        // its match, so later offsets still fit the rebuilt source.
        while (matcher.find()) {
            int start = matcher.start(0);
            int end = matcher.end(0);
            source = replaceByLocationWithChars(source, replacement, start, end);
        }
        return source;
    }

    /**
     * Replace a certain range of characters with same length of replacement chars
     */
    public static String replaceByLocationWithChars(String source, char replacement, int start, int end) {
        // Requires start <= end; for example, "abcdef" with '*', 1 and 4 gives "a***ef".
        return source.substring(0, start) + Joiner.on("").join(Collections.nCopies(end - start, replacement)) + source.substring(end);
    }

    /**
     * Get a list of the start and end index of the given regex's matched contents
     */
    public static List<Pair<Integer, Integer>> getMatchedLocations(String source, String regex) {
        List<Pair<Integer, Integer>> matchedLocations = new ArrayList<>();
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(source);
        while (matcher.find()) {
            int start = matcher.start(0);
            // End offsets are exclusive, as in substring.
            int end = matcher.end(0);
            Pair<Integer, Integer> location = Pair.of(start, end);
            matchedLocations.add(location);
        }
        return matchedLocations;
    }


    /**
     * Get the start and end index of the given regex's first matched content
     */
    public static Pair<Integer, Integer> getFirstMatchedLocation(String source, String regex) {
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(source);
        if (matcher.find()) {
            int start = matcher.start(0);
            int end = matcher.end(0);
            return Pair.of(start, end);
        }
        // A missing match yields null rather than an exception.
        return null;
    }
}
