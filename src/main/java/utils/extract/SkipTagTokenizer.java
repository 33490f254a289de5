/*
 * Wraps text occurrences in an HTML string with new tags. Matching looks only at the characters
 * outside markup and steps over tags inside the match. restoreTag finds the n-th case-insensitive
 * occurrence through lookupOccurrence and matches, which move the shared cursor and lookup fields.
 * It widens the range over surrounding tags that belong to records with the same start or end. It
 * then balances the tags inside the range against the prefix and suffix, so the inserted element
 * nests properly. Each call replaces doc and resets the cursors, so calls build on the previous
 * result. processedDoc returns the final HTML with the n_b_s_p markers removed.
 */
package utils.extract;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Add tags to HTML. Can skip tags while searching text occurrences.
 */
class SkipTagTokenizer {

    private static final Logger logger = LoggerFactory.getLogger(SkipTagTokenizer.class);

    /**
     * Literal marker text, stripped from the finished document by processedDoc.
     */
    private static final Pattern NBSP_PATTERN = Pattern.compile("n_b_s_p");

    /**
     * Replaced after each successful restoreTag, so every later search runs against the already
     * tagged HTML.
     */
    private String doc;
    private final int docCount;
    private final boolean includeConfidence;
    /**
     * Doc index of the current text character, or -1 before a scan starts and after the last
     * character.
     */
    private int cursor = -1;
    /**
     * Doc index of the last character matched by the latest matches call, which is the inclusive
     * end of a found occurrence.
     */
    private int lookup = -1;

    /**
     * docCount is used only as the denominator of the confidence attribute, and only when
     * includeConfidence is true.
     */
    SkipTagTokenizer(String doc, int docCount, boolean includeConfidence) {
        this.doc = doc;
        this.docCount = docCount;
        this.includeConfidence = includeConfidence;
    }

    /**
     * Find occurrence of text in given document structure, at same occurrence index and put tag around it.
     *
     * @param tagRecord the given tag record
     * @param records all tag records, used to find tags that start or end at the same position
     * @return whether the occurrence was found and tagged
     */
    boolean restoreTag(TagRecord tagRecord, List<TagRecord> records) {
        // The cursors must be reset on failure too, because lookupOccurrence expects cursor at -1
        // to start its scan from the beginning of doc.
        if (!lookupOccurrence(tagRecord.getText(), tagRecord.getOccurrence())) {
            reset();
            return false;
        }

        // start and end are inclusive doc indexes of the first and last matched characters. Tags
        // between them are already part of the range.
        int start = cursor;
        int end = lookup;
        ExtrudeTags extrudeTags = collectExtrudeTags(tagRecord, records);
        if (!extrudeTags.isEmpty()) {
            start = processOpeningExtrudeTags(doc, start, extrudeTags);
            end = processClosingExtrudeTags(doc, end, extrudeTags);
        }
        String prefix = doc.substring(0, start);
        String text = doc.substring(start, end + 1);
        // end + 1 would equal doc.length() when the match ends the document, so the suffix is set
        // to empty explicitly.
        String suffix = end != doc.length() - 1 ? doc.substring(end + 1) : "";
        doc = normalizeAndRestore(tagRecord, prefix, text, suffix);
        reset();
        return true;
    }

    String processedDoc() {
        if (doc != null) {
            doc = NBSP_PATTERN.matcher(doc).replaceAll("");
        }
        return doc;
    }

    /**
     * Scans the tags before the match from the nearest one backwards. Each tag whose name is still
     * counted in the opening set moves start onto that tag. The scan stops once every counted name
     * has been used.
     */
    private int processOpeningExtrudeTags(String doc, int end, ExtrudeTags extrudeTags) {
        int start = end;
        final String tagsPanel = doc.substring(0, end);
        final List<TagEntry> documentTags = extractDocumentTags(tagsPanel);
        for (int i = documentTags.size() - 1; i >= 0; i--) {
            final TagEntry tagEntry = documentTags.get(i);
            if (extrudeTags.removeOpeningTag(tagEntry)) {
                // For an opening entry, startIndex points just past '<', so subtracting 1 puts
                // start on the '<' itself.
                start = tagEntry.getStartIndex() - 1;
                if (extrudeTags.openingTags.isEmpty()) {
                    break;
                }
            }
        }
        return start;
    }

    /**
     * Mirrors processOpeningExtrudeTags for the tags after the match. It extends stop forwards
     * over tags whose names are counted in the closing set.
     */
    private int processClosingExtrudeTags(String doc, int end, ExtrudeTags extrudeTags) {
        int stop = end;
        final String tagsPanel = end != doc.length() - 1 ? doc.substring(end + 1) : "";
        final List<TagEntry> documentTags = extractDocumentTags(tagsPanel);
        for (TagEntry tagEntry : documentTags) {
            if (extrudeTags.removeClosingTag(tagEntry)) {
                // endIndex is relative to tagsPanel, which begins at end + 1. For example, with
                // end=5 and panel "</x>…", '>' is at 3 in the panel and the doc index is 5+3+1=9.
                stop = end + tagEntry.getEndIndex() + 1;
                if (extrudeTags.closingTags.isEmpty()) {
                    break;
                }
            }
        }
        return stop;
    }

    /**
     * Balances the tags inside textToWrap before wrapping it. Each unmatched tag either pulls its
     * partner in from next to the range or is deleted together with that partner, so the new
     * element never crosses an existing one.
     */
    private String normalizeAndRestore(TagRecord record, String prefix, String textToWrap, String postfix) {

        final List<TagEntry> textToWrapTagEntries = extractDocumentTags(textToWrap);
        final Stack<TagEntry> openTags = new Stack<>();
        final Stack<TagEntry> closeTags = new Stack<>();

        // Stack matching: a closing tag whose name matches the top opening tag, ignoring case,
        // cancels it. Otherwise it is unmatched. Opening tags left on openTags have no partner
        // inside the text.
        for (TagEntry entry : textToWrapTagEntries) {
            if (entry.getTagType() == TagType.CLOSING) {
                if (openTags.isEmpty() || !openTags.peek().getTagName().equalsIgnoreCase(entry.getTagName())) {
                    closeTags.push(entry);
                } else {
                    openTags.pop();
                }
            } else {
                openTags.push(entry);
            }
        }

        // An unmatched closing tag means its opening tag lies in the prefix. If that opening tag
        // sits right at the end of the prefix, it is moved into the text. Otherwise the nearest
        // opening tag of that name is removed from the prefix and the first closing tag of that
        // name is removed from the text.
        for (TagEntry closeTag : closeTags) {
            final int i = endStick(prefix, closeTag);
            if (i != -1) {
                textToWrap = prefix.substring(i) + textToWrap;
                prefix = prefix.substring(0, i);
            } else {
                prefix = removeTagDesc(prefix, new TagEntry(closeTag.getTagName(), TagType.OPENING));
                textToWrap = removeTagAsc(textToWrap, closeTag);
            }
        }

        // An unmatched opening tag looks for its closing tag at the very start of postfix and
        // pulls it in through its '>'. Otherwise the last opening tag of that name is removed from
        // the text and the first closing tag of that name is removed from postfix.
        for (TagEntry openTag : openTags) {
            final int i = startStick(postfix, openTag);
            if (i != -1) {
                textToWrap = textToWrap + postfix.substring(0, i + 1);
                postfix = i != postfix.length() - 1 ? postfix.substring(i + 1) : "";
            } else {
                final TagEntry closeTag = new TagEntry(openTag.getTagName(), TagType.CLOSING);
                textToWrap = removeTagDesc(textToWrap, openTag);
                postfix = removeTagAsc(postfix, closeTag);
            }
        }
        return prefix + wrapMatchedSequence(record, textToWrap) + postfix;
    }

    /**
     * Lists the tags in text in order. A '<' followed by '/' is a closing tag. Any other '<'
     * counts as an opening tag only if no "</" appears before the next '>'.
     */
    private List<TagEntry> extractDocumentTags(String text) {
        final List<TagEntry> tagEntries = new ArrayList<>();
        int index = 0;
        while (index != -1) {
            index = text.indexOf('<', index);
            if (index != -1) {
                if (text.charAt(index + 1) == '/') {
                    tagEntries.add(extractTag(text, index + 2, TagType.CLOSING));
                } else {
                    final int nextClosingTagIndex = text.indexOf("</", index);
                    final int closingTagIndex = text.indexOf('>', index);
                    if (nextClosingTagIndex == -1 || nextClosingTagIndex > closingTagIndex) {
                        tagEntries.add(extractTag(text, index + 1, TagType.OPENING));
                    }
                }
                index++;
            }
        }
        return tagEntries;
    }

    /**
     * The tag name runs from previousTagIndex to the first space or '>', whichever comes first.
     * For example, `<td class="a">` at 0 gives name "td", startIndex 1 and endIndex 13, the '>'.
     */
    private TagEntry extractTag(String text, int previousTagIndex, TagType tagType) {
        final int space = text.indexOf(" ", previousTagIndex);
        final int close = text.indexOf(">", previousTagIndex);
        int endTagIndex = close;
        if (space != -1) {
            endTagIndex = (space < close) ? space : close;
        }
        String tagName = text.substring(previousTagIndex, endTagIndex);
        return new TagEntry(tagName, tagType, previousTagIndex, close);
    }

    /**
     * Removes the first tag of the given name and type, searching from the left.
     */
    private String removeTagAsc(String text, TagEntry end) {
        final int tagIndex = text.indexOf("<" + (end.getTagType() == TagType.CLOSING ? "/" : "") + end.tagName);
        return removeTag(text, tagIndex);
    }

    /**
     * Removes the last tag of the given name and type, searching from the right.
     */
    private String removeTagDesc(String text, TagEntry end) {
        final int tagIndex = text.lastIndexOf("<" + (end.getTagType() == TagType.CLOSING ? "/" : "") + end.tagName);
        return removeTag(text, tagIndex);
    }

    /**
     * Cuts the text from tagIndex through the next '>'; for example, "a<b>c" with tagIndex 1
     * becomes "ac". If there is no such tag or no closing '>', the text is returned unchanged.
     */
    private String removeTag(String text, int tagIndex) {
        if (tagIndex != -1) {
            final int stickIndex = text.indexOf('>', tagIndex);
            if (stickIndex != -1) {
                return text.substring(0, tagIndex) + (stickIndex != text.length() - 1 ? text.substring(stickIndex + 1) : "");
            }
        }
        logger.debug("Can not find tag in '{}' \n begin index: {}", text, tagIndex);
        return text;
    }

    /**
     * Returns the index of the first '>' when text begins with a closing tag of this name, or -1
     * if it does not, so that the caller can take text[0..i] inclusive.
     */
    private int startStick(String text, TagEntry end) {
        if (!text.startsWith("</" + end.getTagName())) {
            return -1;
        }
        return text.indexOf(">");
    }

    /**
     * Returns the start of the last opening tag of this name, but only when that tag's '>' is the
     * final character of text, meaning the tag sits right next to the matched range. Otherwise it
     * returns -1.
     */
    private int endStick(String text, TagEntry begin) {
        final int tagIndex = text.lastIndexOf("<" + begin.getTagName());
        if (tagIndex == -1) {
            return -1;
        }
        final int stickIndex = text.indexOf(">", tagIndex);
        if (stickIndex == text.length() - 1) {
            return tagIndex;
        }
        return -1;
    }

    /**
     * Counts matches while stepping through every text character, so overlapping occurrences
     * count: "aa" occurs twice in "aaa", at 0 and 1. occurrence is 1-based. On success, cursor is
     * left at the start of the chosen match and lookup at its end.
     */
    private boolean lookupOccurrence(String text, int occurrence) {
        int matchCounter = 0;
        int index = -1;
        do {
            // The first pass runs with cursor at -1, where matches returns false, and hasNext then
            // moves to the first text character.
            if (matches(text)) {
                index = cursor;
                matchCounter++;
            }
            hasNext();
        } while (matchCounter < occurrence && cursor != -1);
        cursor = index;
        if (matchCounter == occurrence) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares text with the doc characters from cursor, ignoring case and stepping over tags, so
     * "abc" matches "a<i>b</i>c". cursor is restored afterwards, and lookup is left on the last
     * matched character.
     */
    private boolean matches(String text) {
        if (cursor == -1) {
            return false;
        }
        int i = 0;
        final int currentIndex = cursor;
        while (i < text.length()) {
            if (cursor == -1) {
                break;
            }
            // Running past the end of doc sets cursor to -1 and stops the loop, so a partial match
            // at the end returns false.
            if (equalsIgnoreCase(next(), text.charAt(i))) {
                i++;
                lookup = cursor;
                hasNext();
            } else {
                break;
            }
        }
        cursor = currentIndex;
        if (i == text.length()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves cursor to the next character outside markup. On '<' it jumps to the tag's '>' and
     * tries again, so "<b>ab" from -1 lands on 'a' at index 3. At the last character it sets
     * cursor to -1 and returns false.
     */
    private boolean hasNext() {
        while (true) {
            if (cursor == doc.length() - 1) {
                cursor = -1;
                return false;
            }
            if (doc.charAt(cursor + 1) == '<') {
                cursor = doc.indexOf(">", cursor + 1);
            } else {
                cursor++;
                return true;
            }
        }
    }

    private char next() {
        return doc.charAt(cursor);
    }

    private void reset() {
        cursor = -1;
        lookup = -1;
    }

    /**
     * For example, tag "span", attributes ` id="x"`, confidence 2, docCount 5 and tabs {3,1} give
     * `<span id="x" confidence="2/5" tabnumber="1|3">content</span>`. Attributes are inserted as
     * given, directly after the tag name.
     */
    private String wrapMatchedSequence(TagRecord record, String content) {
        final StringBuilder sb = new StringBuilder();

        if (includeConfidence) {
            sb.append(" confidence=").append("\"").append(record.getConfidence())
                    .append("/").append(docCount).append("\"");
        }
        if (!CollectionUtils.isEmpty(record.getTabNumbers())) {
            final String indexesString = getTabIndexesString(record.getTabNumbers());
            sb.append(" tabnumber").append("=").append("\"").append(indexesString).append("\"");
        }

        return String.format("<%s%s%s>%s</%s>", record.getTagName(), record.getAttributes(), sb.toString(),
                content, record.getTagName());
    }

    /**
     * For example, {3, 1, 2} becomes "1|2|3".
     */
    private String getTabIndexesString(Set<Integer> tabNumbers) {
        //tabIndexes should be ordered from less to more
        final List<Integer> sortedTabNumbers = new ArrayList<>();
        sortedTabNumbers.addAll(tabNumbers);
        Collections.sort(sortedTabNumbers);
        return Joiner.on("|").join(sortedTabNumbers);
    }

    private boolean equalsIgnoreCase(char a, char b) {
        if (Character.toLowerCase(a) == Character.toLowerCase(b)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts, by tag name, the records that start where the target starts and are no longer than
     * it (opening set), and the records that end where it ends and start no earlier (closing set).
     * The target itself satisfies both conditions and is counted in each.
     */
    private ExtrudeTags collectExtrudeTags(TagRecord target, List<TagRecord> records) {
        final HashMap<String, Integer> openingTags = new HashMap<>();
        final HashMap<String, Integer> closingTags = new HashMap<>();
        for (TagRecord record : records) {
            if (record.getIndex() == target.getIndex() && record.getText().length() <= target.getText().length())
                safeIncrementCounterMap(openingTags, record.getTagName());
            if (record.getIndex() + record.getText().length() == target.getIndex() + target.getText().length() &&
                    record.getIndex() >= target.getIndex())
                safeIncrementCounterMap(closingTags, record.getTagName());
        }
        return new ExtrudeTags(openingTags, closingTags);
    }

    /**
     * Adds one to the count for tagName, starting at 1 when the name is absent.
     */
    private void safeIncrementCounterMap(Map<String, Integer> map, String tagName) {
        Integer counter = map.get(tagName);
        if (counter == null) {
            map.put(tagName, 1);
        } else {
            map.put(tagName, counter + 1);
        }
    }

    /**
     * Encapsulates metadata about document html tag.
     */
    private static class TagEntry {
        private String tagName;
        private TagType tagType;
        /**
         * startIndex is the position just past '<' or '</' and endIndex is the position of '>',
         * both relative to the string that was scanned. Entries built with only a name and type
         * leave both at 0 and are used only for searching by name.
         */
        private int startIndex;
        private int endIndex;

        private TagEntry(String tagName, TagType tagType) {
            this.tagName = tagName;
            this.tagType = tagType;
        }

        private TagEntry(String tagName, TagType tagType, int startIndex, int endIndex) {
            this.tagName = tagName;
            this.tagType = tagType;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        public String getTagName() {
            return tagName;
        }

        public TagType getTagType() {
            return tagType;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    private enum TagType {
        OPENING,
        CLOSING
    }

    /**
     * Per-name counts of the extra tags that the wrapped range should widen over. The opening and
     * closing counts are used up independently.
     */
    private static class ExtrudeTags {

        private final Map<String, Integer> openingTags;
        private final Map<String, Integer> closingTags;

        private ExtrudeTags(Map<String, Integer> openingTags, Map<String, Integer> closingTags) {
            this.openingTags = openingTags;
            this.closingTags = closingTags;
        }

        private boolean isEmpty() {
            return openingTags.isEmpty() && closingTags.isEmpty();
        }

        private boolean removeOpeningTag(TagEntry tag) {
            return removeTagFromCollection(openingTags, tag);
        }

        private boolean removeClosingTag(TagEntry tag) {
            return removeTagFromCollection(closingTags, tag);
        }

        /**
         * Returns false if the name is not counted. Otherwise it uses up one count and drops the
         * name when its count reaches zero. The tag type is not checked.
         */
        private boolean removeTagFromCollection(Map<String, Integer> tagsCollection, TagEntry tag) {
            Integer counter = tagsCollection.get(tag.getTagName());
            if (counter == null) {
                return false;
            } else if (counter.intValue() == 1) {
                tagsCollection.remove(tag.getTagName());
            } else {
                tagsCollection.put(tag.getTagName(), counter - 1);
            }
            return true;
        }
    }
}
