/*
 * Finds a regex match in the text of an HTML document parsed with Jsoup, stores the extracted
 * value in a caller's map, and rewrites the matching element's HTML so the matched text is wrapped
 * in a custom tag with a data-value attribute. The document-level extractAndHighlight overloads
 * turn the regex into a RegexPattern, then try candidate div elements under #page-container and
 * stop at the first element whose text gives an accepted match. Each match passes an optional
 * offset filter, key-specific prefix stripping, and an optional post-processor that can reject it
 * by returning null. The map and the document are changed in place.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.uima.util.regex.JavaPattern;
import com.dorsadex.nlp.uima.util.regex.RegexMatcher;
import com.dorsadex.nlp.uima.util.regex.RegexPattern;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Utils {

    public static final String INSTRUMENT_FORM = "instrument_form";
    public static final String FIXING_FUNCTION_CODE = "fixing_function_code";
    public static final String VALOREN = "nkn";

    private Utils() {
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8; I/O errors propagate to the
     * caller.
     */
    public static String getContent(String pathStr) throws Exception {
        Path path = Paths.get(pathStr);
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    /**
     * Pretty printing is turned off so later html() calls return markup without added line breaks
     * or indentation, which keeps the regex rewrites below working on the markup as parsed.
     */
    public static Document parse(String rawHTML) {
        Document document = Jsoup.parse(rawHTML);
        document.outputSettings().prettyPrint(false);
        return document;
    }

    /**
     * Overload with skipIfPresent set to true and no match filter, so it does nothing when the map
     * already holds the key.
     */
    public static void extractAndHighlight(
            Document document, String regex,
            int group, String key, String value,
            Map<String, String> map,
            Function<Pair<RegexMatcher, String>, String> postProcessing) {
        extractAndHighlight(document, regex, group, key, value, map, postProcessing, true, null);
    }

    /**
     * Same as the overload above, but with a match filter; skipIfPresent stays true.
     */
    public static void extractAndHighlight(
            Document document, String regex,
            int group, String key, String value,
            Map<String, String> map,
            Function<Pair<RegexMatcher, String>, String> postProcessing,
            Function<Triple<String, Integer, Integer>, Boolean> matchFilter) {
        extractAndHighlight(document, regex, group, key, value, map, postProcessing, true, matchFilter);
    }

    /**
     * Selects divs that have at least three div ancestors inside #page-container.
     */
    public static Elements extractElements2(Document document) {
        return document.select("#page-container div div div");
    }

    /**
     * The four-level matches come first and the three-level ones after, so the innermost blocks
     * are tried before their enclosing blocks. Any four-level div also matches the three-level
     * selector, so it appears twice in the list.
     */
    public static Elements extractElements(Document document) {
        Elements elements = document.select("#page-container div div div div");
        elements.addAll(document.select("#page-container div div div"));
        return elements;
    }

    /**
     * Turns the regex string into a RegexPattern through RegexpUtils.finder and delegates to the
     * document-level overload.
     */
    public static void extractAndHighlight(
            Document document, String regex,
            int group, String key, String value,
            Map<String, String> map,
            Function<Pair<RegexMatcher, String>, String> postProcessing, boolean skipIfPresent,
            Function<Triple<String, Integer, Integer>, Boolean> matchFilter) {
        RegexPattern pattern = RegexpUtils.finder(regex);
        extractAndHighlight(document, pattern, group, key, value, map, postProcessing, skipIfPresent, matchFilter);
    }


    /**
     * Adapts a java.util.regex Pattern by wrapping it in JavaPattern.
     */
    public static String extractAndHighlight(
            Element element, String parentText, Pattern pattern,
            int group, String key, String value,
            Map<String, String> map,
            Function<Pair<RegexMatcher, String>, String> postProcessing, boolean skipIfPresent,
            Function<Triple<String, Integer, Integer>, Boolean> matchFilter) {
        return extractAndHighlight(element, parentText, new JavaPattern(pattern), group, key,
                value, map, postProcessing, skipIfPresent, matchFilter);
    }

    /**
     * Searches parentElementText for the first acceptable match and highlights it inside element
     * or a descendant. It then stores the post-processed value in map under key and returns it. It
     * returns null when no match is accepted.
     */
    public static String extractAndHighlight(
            Element element, String parentElementText, RegexPattern pattern,
            int group, String key, String tagValue,
            Map<String, String> map,
            Function<Pair<RegexMatcher, String>, String> postProcessing, boolean skipIfPresent,
            Function<Triple<String, Integer, Integer>, Boolean> matchFilter) {

        String result = null;

        RegexMatcher m = pattern.matcher(parentElementText);
        int offset = 0;

        // Rejected matches are skipped and the search resumes at the end of the captured group,
        // or past the match start when that end would not move the search forward.
        while (offset <= parentElementText.length() && m.find(offset)) {
            String string = m.group(group);
            // Resuming after the captured group rather than after the whole match lets text that
            // follows the group be matched on a later pass.
            offset = m.end(group);
            // Example: an empty group and an empty match, both at 5, give end(group)=5, which is
            // not past start(0)=5. Because end(0) equals start(0), offset becomes 6, so find
            // cannot return the same empty match forever.
            if (offset <= m.start(0))
                offset = m.end(0) > m.start(0) ? m.end(0) : m.start(0) + 1;

            // A group that did not take part in the match gives null. It is treated as an empty
            // value, which is still accepted as a result but is never highlighted.
            if (string == null)
                string = "";

            string = string.trim();

            // The filter sees the untrimmed group offsets within the full text, not the trimmed
            // string.
            Triple<String, Integer, Integer> matchInRange =
                    Triple.of(parentElementText, m.start(group), m.end(group));
            if (matchFilter != null && !matchFilter.apply(matchInRange)) {
                continue;
            }

            // For these two keys a leading label is removed from the value before post-processing
            // and highlighting.
            if (key != null && key.equals(INSTRUMENT_FORM)) {
                string = string.replace("Form:", "").trim();
            }

            if (key != null && key.equals(FIXING_FUNCTION_CODE)) {
                string = string.replace("Closing Price:", "").trim();
            }

            String processed = string;
            if (postProcessing != null) {
                // The post-processor also gets the matcher, so it can read other groups. Returning
                // null rejects this match and the search continues.
                processed = postProcessing.apply(Pair.of(m, string));
                if (processed == null)
                    continue;
            }

            // For VALOREN, the element to highlight in becomes the first element anywhere in the
            // document whose own text contains the value.
            if (key != null && key.equals(VALOREN)) {
                Elements matched = element.ownerDocument().select(":containsOwn(" + string + ")");
                if (!matched.isEmpty()) {
                    element = matched.get(0);
                }
            }

            if (key != null && !string.isEmpty()) {
                // escape regex metacharacters and allow inline tags between words
                String escapedString =
                        string.replaceAll("[\\[\\]{}()+*?\\\\.^$|]", "\\\\$0");
                // Example: "CHF 100.5" becomes CHF\s*(?:<[^<>]+>[^<>]*</[^<>]+>)?\s*100\.5, so the
                // value still matches when one tag pair such as <b>…</b> sits between the words.
                escapedString = escapedString.replaceAll(" +", "\\\\s*(?:<[^<>]+>[^<>]*</[^<>]+>)?\\\\s*");
                // :matches tests each element's whole text, so every ancestor that holds the value
                // also matches. last() picks the last hit in document order, which is never an
                // ancestor of another hit.
                Elements elements = element.select(":matches(" + escapedString + ")");
                if (!elements.isEmpty()) {
                    Element e = elements.last();
                    // The element is rewritten from this prepared HTML, so its span and div
                    // wrappers and &nbsp; are removed for good.
                    String html = getPreparedHtml(e);
                    // The lookbehind skips an occurrence that directly follows data-value=", and
                    // only the first other occurrence is wrapped.
                    html = html.replaceFirst("(?<!data-value=\")" + escapedString, getDataValueTag(key, string, processed, tagValue));
                    e.html(html);
                }
            }

            // The first match that passes the filter and the post-processor ends the search,
            // whether or not an element was rewritten.
            result = processed;
            break;
        }

        // Nothing is stored when no match was accepted, or when map or key is null.
        if (result != null && map != null && key != null) {
            map.put(key, result);
        }

        return result;
    }

    /**
     * Wraps the first occurrence of key in the first element whose own text matches it. key serves
     * both as the selector regex and as the replaceFirst pattern. getDataValueTag receives
     * tagValue as the tag name, key as both the inner text and the data-value, and tagName as
     * extra attribute text.
     */
    public static void highlight(Document document, String tagValue, String key, String tagName) {
        Elements elements = document.select(":matchesOwn(" + key + ")");
        if (!elements.isEmpty()) {
            Element element = elements.first();
            String html = getPreparedHtml(element);
            html = html.replaceFirst(key, getDataValueTag(tagValue, key, key, tagName));
            element.html(html);
        }
    }

    /**
     * When skipIfPresent is set and map already has key, the method returns at once, so a value
     * found earlier is kept. Otherwise candidates are tried in extractElements order against their
     * full text, stopping at the first that yields a value. The map update happens inside the
     * per-element call.
     */
    public static void extractAndHighlight(
            Document document, RegexPattern pattern,
            int group, String key, String value,
            Map<String, String> map,
            Function<Pair<RegexMatcher, String>, String> postProcessing,
            boolean skipIfPresent,
            Function<Triple<String, Integer, Integer>, Boolean> matchFilter) {
        if (skipIfPresent && map.containsKey(key))
            return;
        Elements elements1 = extractElements(document);

        for (Element element : elements1) {
            String parentText = element.text();
            String string = extractAndHighlight(element, parentText, pattern, group, key, value, map, postProcessing, skipIfPresent, matchFilter);
            if (string != null)
                break;
        }
    }

    /**
     * Backslash-escapes the same metacharacters as the inline escaping in extractAndHighlight; for
     * example, "a.b" becomes "a\.b".
     */
    private static String escapeRegex(String regex) {
        return regex.replaceAll("[\\[\\]{}()+*?\\\\.^$|]", "\\\\$0");
    }

    /**
     * Runs the same filter, prefix-stripping, post-processing and highlight steps as the
     * element-level extractAndHighlight and returns the accepted value. It writes nothing to a
     * map, and each search resumes at the end of the captured group.
     */
    private static String extractFirstMatch(
            String parentText, RegexPattern pattern,
            int group, String key, String value, Element element,
            Function<Pair<RegexMatcher, String>, String> postProcessing,
            Function<Triple<String, Integer, Integer>, Boolean> matchFilter) {
        String result = null;

        RegexMatcher m = pattern.matcher(parentText);

        int offset = 0;

        while (m.find(offset)) {
            String string = m.group(group);
            offset = m.end(group);

            if (string == null) {
                string = "";
            }
            string = string.trim();

            Triple<String, Integer, Integer> matchInRange =
                    Triple.of(parentText, m.start(group), m.end(group));
            if (matchFilter != null && !matchFilter.apply(matchInRange)) {
                continue;
            }

            if (key != null && key.equals(INSTRUMENT_FORM)) {
                string = string.replace("Form:", "").trim();
            }

            if (key != null && key.equals(FIXING_FUNCTION_CODE)) {
                string = string.replace("Closing Price:", "").trim();
            }

            String processed = string;
            if (postProcessing != null) {
                processed = postProcessing.apply(Pair.of(m, string));
                if (processed == null)
                    continue;
            }

            if (key != null && key.equals(VALOREN)) {
                Elements matched = element.ownerDocument().select(":containsOwn(" + string + ")");
                if (!matched.isEmpty()) {
                    element = matched.get(0);
                }
            }

            if (key != null && !string.isEmpty()) {
                String escapedString =
                        string.replaceAll("[\\[\\]{}()+*?\\\\.^$|]", "\\\\$0");
                escapedString = escapedString.replaceAll(" +", "\\\\s*(?:<[^<>]+>[^<>]*</[^<>]+>)?\\\\s*");
                Elements elements = element.select(":matches(" + escapedString + ")");
                if (!elements.isEmpty()) {
                    Element e = elements.last();
                    String html = getPreparedHtml(e);
                    html = html.replaceFirst("(?<!data-value=\")" + escapedString, getDataValueTag(key, string, processed, value));
                    e.html(html);
                }
            }

            result = processed;
            break;
        }

        return result;
    }

    /**
     * Flattens markup so text split across span or div tags becomes contiguous, e.g.
     * "12&nbsp;<span class="a">345</span>" becomes "12 345".
     */
    public static String getPreparedHtml(Element element) {
        // The span and div patterns are lazy, so each one removes a single tag up to its first
        // ">". Tags without attributes are removed by the next two patterns, and newlines are
        // dropped last. Other inline tags such as b stay in place, which is why the highlight
        // pattern allows a tag pair between words.
        return element
                .html()
                .replaceAll("\\s*&nbsp;\\s*", " ")
                .replaceAll("</?span .*?>", "")
                .replaceAll("</?div .*?>", "")
                .replaceAll("</?span>", "")
                .replaceAll("</?div>", "")
                .replaceAll("\\n", "");
    }

    /**
     * Builds "<key data-value="original" value >inner </key>". For example, key "nkn", inner
     * "123", original "123" and value null give <nkn data-value="123">123 </nkn>. The result is
     * passed through Matcher.quoteReplacement because callers hand it to replaceFirst, where $ and
     * \ would otherwise be special.
     */
    public static String getDataValueTag(String key, String inner, String original, String value) {
        return Matcher.quoteReplacement("<" + key + " data-value=\"" +
                original + "\"" + (value == null ? "" : (" " + value + " ")) + ">" +
                inner + " </" + key + ">");
    }

    /**
     * Walks up from the nearest ancestor to the first one that carries attribute. It takes that
     * ancestor's next element sibling, then descends through first children as many levels as that
     * ancestor sat above element. It returns null when element or attribute is missing, when no
     * ancestor has the attribute, when there is no next sibling, or when a child list along the
     * way is empty.
     */
    public static Element nextInLevelSibling(Element element, String attribute) {
        if (element == null || StringUtils.isEmpty(attribute))
            return null;

        Elements elements = element.parents();

        int offset = 0;

        for (Element parent: elements) {
            // offset counts how many levels the current ancestor is above element; if the direct
            // parent has the attribute, offset is 1 and the result is the next sibling's first
            // child.
            offset++;

            if (parent.hasAttr(attribute)) {
                Element nextSibling = parent.nextElementSibling();
                if (nextSibling == null)
                    return null;

                Element child = nextSibling;

                try {

                    for (int i = 0; i < offset; i++) {
                        child = child.children().get(0);
                    }
                } catch (Exception ignored) {
                    return null;
                }

                return child;
            }
        }
        return null;
    }

    /**
     * Uses data-page-no as the attribute that marks the ancestor whose next sibling is searched.
     */
    public static Element nextInLevelSibling(Element element) {
        return nextInLevelSibling(element, "data-page-no");
    }
}
