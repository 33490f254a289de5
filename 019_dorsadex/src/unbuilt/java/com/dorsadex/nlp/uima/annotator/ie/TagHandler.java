/*
 * Turns a SAX parse of tagged markup into plain text plus a flat list of Tag records whose start
 * and end offsets point into that text. startElement records each element's start at the current
 * text length, first tries to merge it with an earlier matching tag that ends just before it, and
 * then pushes it on a stack of open elements. endElement pops the element, stamps its end offset
 * and may append a separating space. characters appends content except inside ignored elements,
 * which it tracks through curTagName. Subclasses hook in through startTag, restartTag and endTag,
 * and getTags and getText are read once parsing is done.
 */
package com.dorsadex.nlp.uima.annotator.ie;

import com.dorsadex.nlp.uima.docparser.IeTagAnnotator;
import com.dorsadex.nlp.uima.util.Tag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TagHandler extends DefaultHandler implements IeParser.ParseResult {
    /**
     * Element names, compared lowercased, whose character content is dropped from the text. Only
     * the innermost open element is checked, so text of a child element nested inside one of these
     * is still kept.
     */
    protected static final List<String> IGNORE_TAGS = Arrays.asList("meta", "style", "script", "title");
    private final List<Tag> tags = new ArrayList<>();
    /**
     * Stack of elements not yet closed, with the innermost on top; endElement pops it, and its
     * parent then supplies curTagName.
     */
    private final Deque<Tag> openTags = new ArrayDeque<>();
    private final StringBuilder text = new StringBuilder();

    protected String curTagName;

    /**
     * Element names after whose end a single space is appended, so adjacent blocks, paragraphs and
     * table cells don't run their words together. Matching uses the name as parsed, so it is
     * case-sensitive.
     */
    private static final Set<String> TAGS_WITH_EXTRA_SPACES = new TreeSet<>();

    static {
        TAGS_WITH_EXTRA_SPACES.add("block");
        TAGS_WITH_EXTRA_SPACES.add("formatting");
        TAGS_WITH_EXTRA_SPACES.add("line");
        TAGS_WITH_EXTRA_SPACES.add("p");
        TAGS_WITH_EXTRA_SPACES.add("par");
        TAGS_WITH_EXTRA_SPACES.add("pre");
        TAGS_WITH_EXTRA_SPACES.add("rect");
        TAGS_WITH_EXTRA_SPACES.add("region");
        TAGS_WITH_EXTRA_SPACES.add("td");
        TAGS_WITH_EXTRA_SPACES.add("text");
        TAGS_WITH_EXTRA_SPACES.add("tr");
    }

    private static boolean hasExtraSpaces(final String name) {
        return TAGS_WITH_EXTRA_SPACES.contains(name);
    }
    
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        final Map<String, String> attributeMap = new LinkedHashMap<>();
        for (int curAttribute = 0; curAttribute < attributes.getLength(); curAttribute++)
            attributeMap.put(attributes.getLocalName(curAttribute), attributes.getValue(curAttribute));
        // Lowercased so the IGNORE_TAGS check in characters matches regardless of case; curTagName
        // holds the innermost open element.
        curTagName = localName.toLowerCase();

        final Tag tag = new Tag(localName, attributeMap);
        // The start offset is the text length before any of this element's content arrives;
        // mergeDuplicateTag may move it earlier.
        tag.setStartIndex(getTextLength());
        // The merge runs before the tag is added to tags, so the backward search only sees earlier
        // tags and never this one.
        mergeDuplicateTag(tag);

        openTags.push(tag);
        tags.add(tag);

        startTag(tag);
    }

    /**
     * Walks earlier tags from newest to oldest with a cursor that starts at the new tag's start.
     * Whitespace just before the cursor is stepped over. An alien tag that starts or ends at the
     * cursor moves the cursor to its start, and a tag with the same name, extraction kind and
     * order that ends exactly at the cursor is the duplicate. Any other character stops the
     * search. Tags without an order are never merged. Example: with text "Acme " and an earlier
     * equal tag spanning 0 to 4, a new tag at 5 steps over the space to 4, matches that end, and
     * now starts at 0.
     */
    private void mergeDuplicateTag(final Tag tag) {
        final Integer order = IeTagAnnotator.getTagOrder(tag);
        if (order == null)
            return;

        int duplicateTagStartIndex = tag.getStartIndex();
        Tag duplicateTag = null;
        search:
        for (int i = tags.size() - 1; i >= 0; i--) {
            final Tag curTag = tags.get(i);

            boolean lastLoop;
            do {
                lastLoop = false;
                // A tag touching the cursor at either edge is examined. A non-alien tag that only
                // starts there, or that differs from the new tag, is passed over, and the next
                // older tag is tried with the same cursor.
                if (duplicateTagStartIndex == curTag.getEndIndex() || duplicateTagStartIndex == curTag.getStartIndex()) {
                    if (IeTagAnnotator.isAlienTag(curTag)) {
                        duplicateTagStartIndex = curTag.getStartIndex();
                    } else if (tag.getName().equals(curTag.getName()) &&
                            isSameExtractionKind(tag, curTag) &&
                            order.equals(IeTagAnnotator.getTagOrder(curTag)) &&
                            duplicateTagStartIndex == curTag.getEndIndex()) {
                        duplicateTag = curTag;
                        break;
                    }
                } else if (duplicateTagStartIndex > 0 && Character.isWhitespace(text.charAt(duplicateTagStartIndex - 1))) {
                    duplicateTagStartIndex--;
                    lastLoop = true;
                } else
                    break search;
            } while (lastLoop);
            if (duplicateTag != null)
                break;
        }

        if (duplicateTag != null) {
            // The merged tag takes over the duplicate's start and keeps the larger of the two
            // artificial depth and sequence-order values. Integer.valueOf throws
            // NumberFormatException if either value is not a decimal integer.
            tag.setStartIndex(duplicateTag.getStartIndex());
            final String curTagDepth = tag.getAttribute("tag-depth-artificial");
            final String duplicateTagDepth = duplicateTag.getAttribute("tag-depth-artificial");
            if (duplicateTagDepth != null && (curTagDepth == null || Integer.valueOf(duplicateTagDepth) > Integer.valueOf(curTagDepth)))
                tag.putAttribute("tag-depth-artificial", duplicateTagDepth);
            final String curTagSequenceOrder = tag.getAttribute("tag-sequence-order-artificial");
            final String duplicateTagSequenceOrder = duplicateTag.getAttribute("tag-sequence-order-artificial");
            if (duplicateTagSequenceOrder != null && (curTagSequenceOrder == null || Integer.valueOf(duplicateTagSequenceOrder) > Integer.valueOf(curTagSequenceOrder)))
                tag.putAttribute("tag-sequence-order-artificial", duplicateTagSequenceOrder);
            // The duplicate leaves tags, so only the widened new tag remains, and restartTag
            // passes the replaced duplicate to subclasses.
            tags.remove(duplicateTag);
            restartTag(duplicateTag);
        }
    }

    /**
     * True when neither tag is an extraction tag, or when both are machine extraction tags, or
     * when both are gold extraction tags.
     */
    private static boolean isSameExtractionKind(final Tag tag1, final Tag tag2) {
        return !(IeTagAnnotator.isExtractionTag(tag1) || IeTagAnnotator.isExtractionTag(tag2)) ||
                (IeTagAnnotator.isMachineExtractionTag(tag1) && IeTagAnnotator.isMachineExtractionTag(tag2)) ||
                (IeTagAnnotator.isGoldExtractionTag(tag1) && IeTagAnnotator.isGoldExtractionTag(tag2));
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        Tag closedTag = openTags.pop();
        // The end offset is taken before endTag appends its space, so that space lies outside the
        // element.
        closedTag.setEndIndex(getTextLength());
        endTag(closedTag);
        final Tag parentTag = openTags.peek();
        // Restores the lowercased parent name, so text after this element is filtered by the
        // enclosing element; it is null at the root level.
        curTagName = parentTag == null ? null : parentTag.getName().toLowerCase();
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        // curTagName is null before the first element, and contains(null) is false, so such text
        // is kept.
        if (!IGNORE_TAGS.contains(curTagName)) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void ignorableWhitespace(final char[] ch, final int start, final int length) throws SAXException {
        // Ignorable whitespace is appended even inside ignored elements.
        text.append(ch, start, length);
    }

    private int getTextLength() {
        return text.length();
    }

    protected void startTag(final Tag curTag) {
    }

    protected void restartTag(final Tag curTag) {
    }

    /**
     * An override that skips super.endTag loses the separating space.
     */
    protected void endTag(final Tag curTag) {
        final String tagName = curTag.getName();
        if (hasExtraSpaces(tagName)) {
            text.append(' ');
        }
    }

    @Override
    public List<Tag> getTags() {
        // Returns the live internal list, so further parsing keeps changing it.
        return tags;
    }

    @Override
    public String getText() {
        return text.toString();
    }
}
