/*
 * Merges several copies of one document, each marked up with extraction tags, into a single
 * marked-up copy by vote. process appends a marker after empty-cell tags and strips every tag
 * outside the extraction set. It then parses each copy with jsoup and records each tag's name,
 * inner text and how often that text appears before it. AggregationStatistics groups matching
 * records across copies and counts them as confidence, and the groups are replayed from highest
 * confidence down through SkipTagTokenizer onto the first copy, skipping partial overlaps with
 * tags already placed. filter, removeAllTags and the other public helpers post-process tagged text
 * independently. The static block replaces the map behind jsoup's extended escape mode, which all
 * code using that mode shares.
 */
package utils.extract;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * This class implements logic that allows to aggregate several tagged texts into one tagged text using majority voting
 * approach (majority strategies).
 * <p>
 * In this implementation by default we consider all tags as equal.
 */
@Deprecated
public class TextAggregationProcessor {
    /**
     * Attribute read and removed by filter; its value is parsed as "hits/total".
     */
    private static final String CONFIDENCE = "confidence";
    /**
     * Marker placed after empty-cell opening tags so they have text to locate;
     * calculateRecordIndex searches for it when a record reports isEmptyCell.
     */
    public static final String NBSP = "n_b_s_p";
    /**
     * Matches a whole opening tag whose data-value is the escaped entity &amp;nbsp; in single or
     * double quotes, e.g. <td data-value="&amp;nbsp;">; process appends NBSP right after it
     * through $0.
     */
    public static final String EMPTY_TAG_REGEXP = "<[^>]*data-value=['\"]\\&amp;nbsp;['\"][^>]*>";

    private static final String STRAIGHT_SLASH = "/";
    /**
     * The leading slash makes getResourceAsStream resolve this from the classpath root rather than
     * the class's package.
     */
    private static final String ESCAPE_PROPERTIES = STRAIGHT_SLASH + "escape-characters.properties";

    /**
     * Used both as a regex alternation and, split on the pipe, as the list isHtml checks.
     */
    private static final String HTML_TAGS = "a|abbr|acronym|address|applet|area|article|aside|audio|b|base|basefont|" +
            "bdi|bdo|bgsound|big|blink|blockquote|body|br|button|canvas|caption|center|cite|code|col|colgroup|content" +
            "|data|datalist|dd|decorator|del|details|dfn|dialog|dir|div|dl|dt|element|em|embed|fieldset|figcaption|" +
            "figure|font|footer|form|frame|frameset|h1|h2|h3|h4|h5|h6|head|header|hgroup|hr|html|i|iframe|img|input" +
            "|ins|isindex|kbd|keygen|label|legend|li|link|listing|main|map|mark|marquee|menu|menuitem|meta|meter|nav" +
            "|nobr|noframes|noscript|object|ol|optgroup|option|output|p|param|picture|plaintext|pre|progress|q|rp|rt" +
            "|ruby|s|samp|script|section|select|shadow|small|source|spacer|span|strike|strong|style|sub|summary|sup" +
            "|table|tbody|td|template|textarea|tfoot|th|thead|time|title|tr|track|tt|u|ul|var|video|wbr|xmp";
    /**
     * removeAllTags drops the opening tags of these and turns each closing tag into a newline.
     */
    private static final String BLOCK_ELEMENTS = "address|article|aside|audio|blockquote|canvas|dd|div|dl|" +
            "fieldset|figcaption|figure|footer|form|h1|h2|h3|h4|h5|h6|header|hgroup|li|noscript|ol|output|p|pre|" +
            "section|table|tfoot|tr|ul|video";
    /**
     * removeAllTags deletes these, opening and closing, without inserting any whitespace.
     */
    private static final String INLINE_ELEMENTS = "a|abbr|acronym|applet|area|b|base|basefont|bdi|bdo|bgsound|" +
            "big|blink|body|button|caption|center|cite|code|col|colgroup|content|data|datalist|decorator|del|details" +
            "|dfn|dialog|dir|dt|element|em|embed|font|frame|frameset|head|hr|html|i|iframe|img|input|ins|isindex|kbd" +
            "|keygen|label|legend|link|listing|main|map|mark|marquee|menu|menuitem|meta|meter|nav|nobr|noframes|object" +
            "|optgroup|option|param|picture|plaintext|progress|q|rp|rt|ruby|s|samp|script|select|shadow|small|source" +
            "|spacer|span|strike|strong|style|sub|summary|sup|tbody|template|textarea|thead|time|title|track|tt|u|var" +
            "|wbr|xmp";
    private static final String TRANSITION_ELEMENTS = "br";
    /**
     * A closing cell becomes a space so neighbouring cells don't run together.
     */
    private static final String BOX_ELEMENTS = "td|th";

    /**
     * Exact string comparison is used against this list in isHtml.
     */
    private static final List<String> HTML_TAGS_LIST = Arrays.asList(StringUtils.split(HTML_TAGS, "|"));

    /**
     * %s takes an alternation of names; matches opening or closing tags case-insensitively, and \b
     * stops "b" from matching "<br>".
     */
    private static final String CLEANUP_ELEMENT_PLACEHOLDER = "(?i)</?(%s)\\b[^>]*>";
    /**
     * Negative lookahead: matches every tag whose name does not start with a listed name, e.g.
     * with {name} "<p>" is removed while "<name id=1>" is kept.
     */
    private static final String EXCLUDING_CLEANUP_PLACEHOLDER = "(?i)</?(?!%s)\\b[^>]*>";
    private static final String CLEANUP_OPEN_NODE_PLACEHOLDER = "(?i)<(%s)\\b[^>]*>";
    private static final String CLEANUP_CLOSE_NODE_PLACEHOLDER = "(?i)</(%s)\\b[^>]*>";

    static {
        // Runs once at class load; the old entries are cleared so only the properties file's
        // mappings remain.
        Entities.EscapeMode.extended.getMap().clear();
        Entities.EscapeMode.extended.getMap().putAll(loadEscapeCharacters(ESCAPE_PROPERTIES));
    }

    /**
     * Merges extracted results into one using majority strategy
     *
     * @param confidenceTabs - list of extracted results to merge
     * @param extractionTags - tags used for extraction
     * @return merged extracted result
     */
    public static String process(List<String> confidenceTabs, Set<String> extractionTags) {
        // Overlap checking is switched on by default.
        return process(confidenceTabs, extractionTags, true);
    }

    /**
     * Merges extracted results into one using majority strategy
     *
     * @param confidenceTabs   - list of extracted results to merge
     * @param extractionTags   - tags used for extraction
     * @param possibleOverlaps - whether we should check text overlaps
     * @return merged extracted result
     */
    public static String process(List<String> confidenceTabs, Set<String> extractionTags, boolean possibleOverlaps) {
        if (confidenceTabs == null || confidenceTabs.isEmpty()) {
            throw new IllegalArgumentException("Empty tagged texts");
        }

        // fix extraction tags prior processing tabs
        List<String> tabs = new LinkedList<>();
        for (String tab : confidenceTabs) {
            // Every copy gets the marker before anything else, including the copy used as the
            // output base.
            tabs.add(tab.replaceAll(EMPTY_TAG_REGEXP, "$0" + NBSP));
        }
        // Taken before non-extraction tags are stripped, so the first copy keeps its HTML markup
        // for the final output.
        String taggedDoc = tabs.get(0);
        // step 1. cleanup html tags
        tabs = cleanupHtmlTags(tabs, extractionTags);
        // Records from every copy are located in this text, so a copy whose stripped text differs
        // can yield records that are not found and are dropped.
        String origStrippedDoc = stripTags(tabs.get(0));
        AggregationStatistics statistics = new AggregationStatistics(origStrippedDoc);
        // step 2. collect all tags from each tab
        for (String tab : tabs) {
            List<TagRecord> tags = collectDocumentTags(tab);
            // step 3. compute tags statistics (majority strategy)
            statistics.addDocumentStats(tags);
        }
        // Highest confidence first, so stronger votes claim their span before weaker ones.
        List<ConfidenceStatistics> sortedMajorityStats = statistics.getSortedMajorityStats();
        // The base is the first copy with extraction tags removed but its other HTML kept.
        SkipTagTokenizer skipTagTokenizer = new SkipTagTokenizer(cleanupExtractionTags(taggedDoc, extractionTags),
                tabs.size(), possibleOverlaps);
        List<TagRecord> processedTags = new ArrayList<>();
        // Greedy placement: a record crossing an earlier placed one is never added, e.g. a span
        // 0-9 with three votes blocks a span 5-14 with two.
        for (ConfidenceStatistics confidenceStatistics : sortedMajorityStats) {
            for (TagRecord record : confidenceStatistics.getTagRecords()) {
                if (safeToAdd(record, processedTags)) {
                    // Only records the tokenizer reports as restored join processedTags, so later
                    // overlap checks ignore rejected ones.
                    boolean added = skipTagTokenizer.restoreTag(record, processedTags);
                    if (added) {
                        processedTags.add(record);
                    }
                }
            }
        }
        return skipTagTokenizer.processedDoc();
    }

    /**
     * Filters extracted text by confidence
     *
     * @param taggedText          - tagged text that contains extractable fields
     * @param confidenceThreshold - minimal threshold that should be reached for field extraction
     * @return filtered text
     */
    public static String filter(String taggedText, double confidenceThreshold) {
        // The XML parser keeps unknown tag names as elements instead of applying HTML structure
        // rules.
        Document doc = Jsoup.parse(taggedText, "UTF-8", Parser.xmlParser());
        Elements elements = doc.getElementsByAttribute(CONFIDENCE);
        if (elements == null || elements.isEmpty()) {
            return taggedText;
        }
        for (Element element : elements) {
            String confidence = element.attr(CONFIDENCE);
            String[] confidenceParts = confidence.split("/");
            // Gives a percentage, e.g. "2/3" yields 66.67, which is removed under a threshold of
            // 70.
            double conf = Double.valueOf(confidenceParts[0]) / Double.valueOf(confidenceParts[1]) * 100;
            if (conf < confidenceThreshold) {
                // The inner markup is inserted as a data node, so the children stay in the output
                // while the scored wrapper tag disappears.
                element.replaceWith(new DataNode(element.html(), ""));
            }
            // Kept elements lose the attribute so the output carries no scores.
            element.removeAttr(CONFIDENCE);
        }
        // Without pretty printing the whitespace of the input survives serialization.
        doc.outputSettings().prettyPrint(false);
        return doc.html();
    }

    /**
     * Checks if passed text contains html tags
     *
     * @param text - text that we need to check
     * @return true if we have html tags inside the text, otherwise - false
     */
    public static boolean isTextContainsTags(String text) {
        // Lengths differ only when cleanupTags removed something, which it does just for element
        // names absent from HTML_TAGS_LIST, so text with only "<p>" returns false.
        return text != null && text.length() != cleanupTags(text).length();
    }

    private static List<String> cleanupHtmlTags(List<String> confidenceTabs, Set<String> extractionTags) {
        List<String> output = new ArrayList<>();
        String tagRegExp = String.format(EXCLUDING_CLEANUP_PLACEHOLDER, StringUtils.join(extractionTags, "|"));
        for (String tab : confidenceTabs) {
            output.add(tab.replaceAll(tagRegExp, ""));
        }
        return output;
    }

    /**
     * Returns true for an empty list; otherwise every placed tag must pass validatePair.
     */
    private static boolean safeToAdd(TagRecord mostSuitableTag, List<TagRecord> alreadyAddedTags) {
        for (TagRecord addedTag : alreadyAddedTags) {
            if (!validatePair(mostSuitableTag, addedTag)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cleanup any html tags in passed text strictly followed by typography rules
     *
     * @param text - text that we need to cleanup
     * @return source text without any html content
     */
    public static String removeAllTags(String text) {
        // Order matters, e.g. "<p>A<b>B</b></p><p>C</p>" loses b, then opening p, then each "</p>"
        // becomes "\n", giving "AB\nC\n", trimmed to "AB\nC".
        String result = text;
        /* cleanup inline elements */
        result = processCleanupRule(result, CLEANUP_ELEMENT_PLACEHOLDER, INLINE_ELEMENTS, "");
        /* cleanup block elements */
        result = processCleanupRule(result, CLEANUP_OPEN_NODE_PLACEHOLDER, BLOCK_ELEMENTS, "");
        result = processCleanupRule(result, CLEANUP_CLOSE_NODE_PLACEHOLDER, BLOCK_ELEMENTS, "\n");
        /* cleanup box elements */
        result = processCleanupRule(result, CLEANUP_OPEN_NODE_PLACEHOLDER, BOX_ELEMENTS, "");
        result = processCleanupRule(result, CLEANUP_CLOSE_NODE_PLACEHOLDER, BOX_ELEMENTS, " ");
        /* cleanup transition elements */
        result = processCleanupRule(result, CLEANUP_ELEMENT_PLACEHOLDER, TRANSITION_ELEMENTS, "\n");
        /* remove all tags */
        result = result.replaceAll("<[^>]*>", "");
        /* normalize output */
        result = normalizeOutput(result);
        return result;
    }

    /**
     * Removes all service attributes from text like class="extraction-tag", title, tagOrder, etc.
     *
     * @param text - processed text
     * @return text without service attributes
     */
    public static String cleanDynamicAttributesFromTaggedText(String text) {
        // Title values are removed only when made of word characters and whitespace.
        return text != null ? text.replaceAll(" tagorder=\"\\d\"", "")
                .replaceAll(" class=\"extraction-tag\"", "")
                .replaceAll(" title=\"[\\w\\s]+\"", "")
                .replaceAll(" data-original-title=\"[\\w\\s]+\"", "") : null;
    }

    /**
     * Ranges are inclusive: [0,9] and [5,14] cross and give false, [0,9] and [2,4] nest and give
     * true, identical ranges give true.
     */
    private static boolean validatePair(TagRecord record1, TagRecord record2) {
        int begin1 = record1.getIndex();
        int end1 = begin1 + record1.getText().length() - 1;
        int begin2 = record2.getIndex();
        int end2 = begin2 + record2.getText().length() - 1;
        // True when the ranges share at least one position.
        if (begin1 <= end2 && end1 >= begin2) {
            // no conflicts if one tag lies completely inside the other
            if ((begin1 < begin2 || end1 > end2) && (begin1 > begin2 || end1 < end2)) {
                // restore intersected tags is prohibited
                return false;
            }
        }
        return true;
    }

    /**
     * For each element, finds its opening tag in the raw text, strips tags from everything before
     * it and derives the occurrence and a provisional index from that prefix. Records equal to one
     * already collected merge their tab numbers into it instead of being added again.
     */
    private static List<TagRecord> collectDocumentTags(String tab) {
        Document doc = Jsoup.parse(tab, "UTF-8", Parser.xmlParser());
        Document.OutputSettings os = doc.outputSettings();
        os.prettyPrint(false);
        os.escapeMode(Entities.EscapeMode.extended);
        Elements elements = doc.getAllElements();
        List<TagRecord> tags = new ArrayList<>();
        for (Element element : elements) {
            // Skips the document root jsoup adds.
            if (!"#root".equals(element.tagName())) {
                // Read before getTagAttributes removes the attribute from the element.
                String tabNumberValue = element.attr("tabnumber");
                tags.add(new TagRecord(element.tagName(), getTagAttributes(element),
                        getOriginalText(element), tabNumberValue));
            }
        }
        List<TagRecord> outputTags = new ArrayList<>();
        // The prefix is cut from this lowercased copy at offsets found in the original tab.
        String input = tab.toLowerCase();
        Map<String, Integer> aggregationCache = new HashMap<>();
        for (TagRecord record : tags) {
            Integer cachedValue = aggregationCache.get(record.getTagName());
            Integer cacheKey;
            if (cachedValue == null) {
                // The first search for a name starts at 0 and later ones one past the previous
                // match, so same-name elements in document order map to successive opening tags.
                cacheKey = 0;
            } else {
                cacheKey = cachedValue + 1;
            }
            // \b stops "<b" from matching "<br".
            Pattern pattern = Pattern.compile("<" + record.getTagName() + "\\b[^>]*");
            Matcher matcher = pattern.matcher(tab);
            int start = -1;
            if (matcher.find(cacheKey)) {
                start = matcher.start();
            }
            if (start == -1) {
                System.out.println("!!!!!!!!!!!!!!!!!!!!!!!");
            }
            String prefix = input.substring(0, start);
            prefix = stripTags(prefix);
            // E.g. prefix "a cat and a cat " with text "cat" finds 2, giving occurrence 3.
            int occurrence = calculateOccurrence(prefix, record.getText());
            record.setOccurrence(occurrence);
            // Provisional; addDocumentStats overwrites it with the position found in the first
            // copy's text.
            record.setIndex(prefix.length() - 1);
            aggregationCache.put(record.getTagName(), start);
            if (!outputTags.contains(record)) {
                outputTags.add(record);
            } else {
                for (TagRecord aggregatedRecord : outputTags) {
                    if (aggregatedRecord.equals(record)) {
                        aggregatedRecord.getTabNumbers().addAll(record.getTabNumbers());
                    }
                }
            }
        }
        return outputTags;
    }

    /**
     * Mutates the parsed element so the returned attribute string never includes tabnumber.
     */
    private static String getTagAttributes(Element tag) {
        tag.removeAttr("tabnumber");
        return tag.attributes().toString();
    }

    /**
     * Inner markup is serialized with the document's settings (extended escaping, no pretty print)
     * and then stripped of tags.
     */
    private static String getOriginalText(Element tag) {
        return stripTags(tag.html());
    }

    /**
     * Overlapping matches count, e.g. "aa" in "aaa" is found twice, giving 3; empty text returns
     * 0.
     */
    private static int calculateOccurrence(String prefix, String text) {
        if (text.isEmpty()) return 0;
        int count = 0, fromIndex = 0;
        while (fromIndex != -1) {
            fromIndex = prefix.indexOf(text, fromIndex);
            if (fromIndex >= 0) {
                count++;
                fromIndex++; // search next occurrence
            }
        }
        return count + 1;
    }

    /**
     * Removes tags only; entities stay as written.
     */
    private static String stripTags(String src) {
        return src.replaceAll("<[^>]*>", "");
    }

    private static String cleanupTags(String input) {
        String stripped = input;
        Set<String> tags = new HashSet<>();
        Document doc = Jsoup.parse(input, "UTF-8", Parser.xmlParser());
        // Collects names not in the HTML list; jsoup's own "#root" never matches a tag in the
        // text.
        for (Element element : doc.getAllElements()) {
            if (!isHtml(element.nodeName())) {
                tags.add(element.nodeName());
            }
        }

        for (String tag : tags) {
            String regexp = String.format("(?i)</?(%s)\\b[^>]*>", tag);
            stripped = stripped.replaceAll(regexp, "");
        }
        return stripped;
    }

    /**
     * Removes opening and closing extraction tags, keeping everything else.
     */
    private static String cleanupExtractionTags(String tab, Set<String> extractionTags) {
        String output = tab;
        for (String tag : extractionTags) {
            String regexp = String.format("(?i)</?(%s)\\b[^>]*>", tag);
            output = output.replaceAll(regexp, "");
        }
        return output;
    }

    private static boolean isHtml(String input) {
        return HTML_TAGS_LIST.contains(input);
    }


    private static Map<Character, String> loadEscapeCharacters(String path) {
        Properties props = new Properties();
        InputStream is;
        Map<Character, String> result = new HashMap<>();
        try {
            is = TextAggregationProcessor.class.getResourceAsStream(path);
            props.load(is);
            is.close();
        } catch (IOException e) {
            throw new MissingResourceException("Error loading resource: " + e.getMessage(), "TextAggregationProcessor", path);
        }
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            // Keys are entity names and values hexadecimal code points, turned into a char-to-name
            // map for jsoup.
            result.put((char) Integer.parseInt((String) entry.getValue(), 16), (String) entry.getKey());
        }
        return result;
    }

    private static String processCleanupRule(final String text, String regExpPlaceHolder, String patternToReplace,
                                             String replacement) {
        // The placeholder is filled with the alternation before compiling, e.g.
        // CLEANUP_OPEN_NODE_PLACEHOLDER with "td|th".
        return text.replaceAll(String.format(regExpPlaceHolder, patternToReplace), replacement);
    }

    private static String normalizeOutput(String input) {
        // Drops a space before a newline, then collapses runs of newlines to one.
        input = input.replaceAll(" \\n", "\n");
        input = input.replaceAll("\\n[\\n]+", "\n");
        input = input.replaceAll("&nbsp;", " ");
        // Runs after the nbsp replacement, so "&amp;nbsp;" becomes the literal text "&nbsp;"
        // rather than a space.
        input = input.replaceAll("&amp;", "&");
        input = input.replaceAll("&lt;", "<");
        input = input.replaceAll("&gt;", ">");
        return input.trim();
    }

    /**
     * Used for majority strategies processing
     */
    static class AggregationStatistics {
        /**
         * The first copy's stripped text in lower case; every record is located here.
         */
        private String plainDoc;
        /**
         * Groups are unique by tag name, text and occurrence, matching
         * ConfidenceStatistics.equals.
         */
        private Set<ConfidenceStatistics> confidenceStats = new HashSet<>();

        AggregationStatistics(String originalText) {
            plainDoc = originalText.toLowerCase();
        }

        /**
         * Copies each group's vote count and merged tab numbers onto its records, then sorts by
         * confidence descending, longer text first, and tag name ascending, so "New York" precedes
         * "York" at equal votes.
         */
        List<ConfidenceStatistics> getSortedMajorityStats() {
            ArrayList<ConfidenceStatistics> sortedStats = new ArrayList<>(confidenceStats);
            for (ConfidenceStatistics statistics : sortedStats) {
                for (TagRecord record : statistics.getTagRecords()) {
                    record.setConfidence(statistics.getConfidence());
                    record.setTabIndexes(statistics.getTabNumbers());
                }
            }
            Collections.sort(sortedStats, (o1, o2) -> {
                if (o1.getConfidence() > o2.getConfidence()) {
                    return -1;
                } else if (o1.getConfidence() < o2.getConfidence()) {
                    return 1;
                } else if (o1.getText().length() < o2.getText().length()) {
                    return 1;
                } else if (o1.getText().length() > o2.getText().length()) {
                    return -1;
                }
                return o1.getTagName().compareTo(o2.getTagName());

            });
            return sortedStats;
        }

        /**
         * Records not found in plainDoc are dropped and cast no vote.
         */
        void addDocumentStats(List<TagRecord> statistics) {
            for (TagRecord record : statistics) {
                int position = calculateRecordIndex(record);
                if (position != -1) {
                    record.setIndex(position);
                    ConfidenceStatistics confidenceStatistic = fetchStatistic(record);
                    if (confidenceStatistic == null) {
                        confidenceStatistic = new ConfidenceStatistics(record);
                        confidenceStats.add(confidenceStatistic);
                    } else {
                        confidenceStatistic.updateTabNumbers(record.getTabNumbers());
                    }
                    confidenceStatistic.getTagRecords().add(record);
                    // Each matched record adds one vote.
                    confidenceStatistic.setConfidence(confidenceStatistic.getConfidence() + 1);
                }
            }
        }

        /**
         * Linear search using the same key as equals.
         */
        private ConfidenceStatistics fetchStatistic(TagRecord record) {
            for (ConfidenceStatistics confidenceStatistic : confidenceStats) {
                if (confidenceStatistic.isTheSameTag(record)) {
                    return confidenceStatistic;
                }
            }
            return null;
        }

        /**
         * Returns the start of the occurrence-th match, e.g. "cat and cat" with occurrence 2
         * returns 8; too few matches or occurrence 0 return -1.
         */
        int calculateRecordIndex(TagRecord record) {
            int index = 0;
            int occured = 0;
            String text = record.isEmptyCell() ? NBSP : record.getText();
            while (index != -1 && occured < record.getOccurrence()) {
                index = plainDoc.indexOf(text, index);
                if (index != -1) {
                    index++;
                    occured++;
                }
            }
            return index != -1 ? index - 1 : -1;
        }
    }

    /**
     * One voting group: records across copies with the same tag name, text and occurrence.
     */
    private static class ConfidenceStatistics {
        private String tagName;
        private String text;
        private Set<Integer> tabNumbers = new HashSet<>();
        /**
         * Number of records added to this group.
         */
        private int confidence = 0;
        private Set<TagRecord> tagRecords = new HashSet<>();
        private int occurrence;

        public ConfidenceStatistics(TagRecord record) {
            this.tagName = record.getTagName();
            this.text = record.getText();
            this.tabNumbers.addAll(record.getTabNumbers());
            this.occurrence = record.getOccurrence();
        }

        public int getConfidence() {
            return confidence;
        }

        public void setConfidence(int confidence) {
            this.confidence = confidence;
        }

        public String getTagName() {
            return tagName;
        }

        public String getText() {
            return text;
        }

        public Set<Integer> getTabNumbers() {
            return tabNumbers;
        }

        public int getOccurrence() {
            return occurrence;
        }

        /**
         * Tab numbers from every copy that voted for this group accumulate here.
         */
        public void updateTabNumbers(Set<Integer> tabNumbers) {
            this.tabNumbers.addAll(tabNumbers);
        }

        public Set<TagRecord> getTagRecords() {
            return tagRecords;
        }

        /**
         * Same key as equals, compared against a record rather than a group.
         */
        public boolean isTheSameTag(TagRecord record) {
            return getTagName().equals(record.getTagName()) &&
                    getText().equals(record.getText()) && getOccurrence() == record.getOccurrence();

        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ConfidenceStatistics)) return false;

            ConfidenceStatistics that = (ConfidenceStatistics) o;

            if (tagName != null ? !tagName.equals(that.tagName) : that.tagName != null) return false;
            if (text != null ? !text.equals(that.text) : that.text != null) return false;
            if (occurrence != that.occurrence) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = tagName != null ? tagName.hashCode() : 0;
            result = 31 * result + (text != null ? text.hashCode() : 0);
            result = 31 * result + occurrence;
            return result;
        }
    }
}
