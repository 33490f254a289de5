/*
 * SAX handler that flattens a markup document into plain text and records each element as a Tag
 * with start and end offsets into that text. startElement opens a tag at the current text length.
 * It may merge the tag with an earlier finished tag of the same name and order that ends where the
 * new one starts, skipping whitespace and alien tags on the way, and then pushes it on the open
 * stack. endElement pops the tag, sets its end offset and may append a space. Subclasses hook in
 * through startTag, restartTag and endTag, and callers read getTags and getText after parsing.
 */
package com.dorsadex.nlp.uima.annotator.ie;

import com.dorsadex.nlp.uima.TagUtils;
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

/**
 * Handler for reading html
 *
 */
public class TagHandler extends DefaultHandler implements IeParser.ParseResult {
	/**
	 * Character data is dropped while the innermost open tag has one of these names.
	 */
	protected static final List<String> IGNORE_TAGS = Arrays.asList(new String[]{"meta", "style", "script", "title"});
	/**
	 * Accumulated plain text; every tag offset indexes into it.
	 */
	protected final StringBuilder text = new StringBuilder();

	/**
	 * Every tag in start order, except those absorbed by a later merge.
	 */
	private final List<Tag> tags = new ArrayList();

	/**
	 * Tags not yet closed. endElement pops without checking names, so it relies on SAX sending
	 * balanced events.
	 */
	private final Deque<Tag> openTags = new ArrayDeque();

	/**
	 * Lower-cased name of the innermost open tag, or null at top level.
	 */
	protected String curTagName;

	/**
	 * Closing one of these appends a space so the text of adjacent blocks does not run together;
	 * the match uses the tag name in its original case.
	 */
	private static final Set<String> TAGS_WITH_EXTRA_SPACES = new TreeSet<>();

	private static boolean isExtraSpaceTag(String tagName) {
		return TAGS_WITH_EXTRA_SPACES.contains(tagName);
	}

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

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		Map attrs = new LinkedHashMap();
		for (int i = 0; i < attributes.getLength(); ++i) {
			attrs.put(attributes.getLocalName(i), attributes.getValue(i));
		}

		// This holds the innermost open tag.
		curTagName = localName.toLowerCase();

		// The Tag keeps localName in its original case; attributes are keyed by local name in
		// document order.
		Tag tag = new Tag(localName, attrs);
		tag.setStartIndex(text.length());
		// Merging runs before the push and add, so the search sees only earlier tags and startTag
		// receives the merged start index.
		mergeWithPreviousTag(tag);
		openTags.push(tag);
		tags.add(tag);
		startTag(tag);
	}

	/**
	 * Search for previous finished tag that has the same name and order and if found delete it and merge with current tag
	 */
	private void mergeWithPreviousTag(Tag tag) {
		// Tags without an order are never merged.
		Integer tagOrder = TagUtils.getTagOrder(tag);
		if (tagOrder == null) {
			return;
		}
		int current = tag.getStartIndex();
		Tag foundTag = null;
		// Walks tags from last to first. current starts at the new tag's start and moves back over
		// whitespace, or to the start of an alien tag. Example: the text is "ab  " (length 4) and
		// the last tag ends at 2; positions 3 and 2 hold spaces, so current reaches 2 and matches
		// that end.
		search:
		for (int i = tags.size() - 1; i >= 0; i--) {
			Tag earlierTag = tags.get(i);
			boolean moveToPreviousChar;
			do {
				moveToPreviousChar = false;
				// If current touches neither bound of this tag, step back one whitespace character
				// and test the same tag again; any other character ends the whole search.
				if (current != earlierTag.getEndIndex() && current != earlierTag.getStartIndex()) {
					if (current > 0 && Character.isWhitespace(text.charAt(current - 1))) {
						current--;
						moveToPreviousChar = true;
						continue;
					}
					break search;
				} else if (TagUtils.isAlienTag(earlierTag)) {
					// An alien tag touching current is jumped over: the search goes on with the
					// next earlier tag, measured from the alien tag's start.
					current = earlierTag.getStartIndex();
					continue;
				} else if (tag.getName().equals(earlierTag.getName())
						&& isCompatibleExtraction(tag, earlierTag)
						&& tagOrder.equals(TagUtils.getTagOrder(earlierTag))
						&& current == earlierTag.getEndIndex()) {
					foundTag = earlierTag;
					break search;
				}
			} while (moveToPreviousChar);
		}
		if (foundTag != null) {
			// The merged tag spans from the earlier tag's start. For each artificial attribute the
			// larger number wins, e.g. earlier 3 and current 2 give 3. Values must parse as
			// integers.
			tag.setStartIndex(foundTag.getStartIndex());
			String tagAttr = tag.getAttribute("tag-depth-artificial");
			String foundTagAttr = foundTag.getAttribute("tag-depth-artificial");
			if (foundTagAttr != null && (tagAttr == null || Integer.valueOf(foundTagAttr).intValue() > Integer.valueOf(tagAttr).intValue())) {
				tag.putAttribute("tag-depth-artificial", foundTagAttr);
			}
			tagAttr = tag.getAttribute("tag-sequence-order-artificial");
			foundTagAttr = foundTag.getAttribute("tag-sequence-order-artificial");
			if (foundTagAttr != null && (tagAttr == null || Integer.valueOf(foundTagAttr).intValue() > Integer.valueOf(tagAttr).intValue())) {
				tag.putAttribute("tag-sequence-order-artificial", foundTagAttr);
			}
			// The absorbed tag leaves the list, and subclasses are told through restartTag.
			tags.remove(foundTag);
			restartTag(foundTag);
		}
	}

	/**
	 * Example: machine with machine, or two non-extraction tags, is compatible; machine with gold
	 * is not.
	 */
	private static boolean isCompatibleExtraction(Tag tag1, Tag tag2) {
		//extraction tags are only compatible with extraction tags of the same kind (machine or gold)
		if ((TagUtils.isExtractionTag(tag1) || TagUtils.isExtractionTag(tag2))
				&& !(TagUtils.isMachineExtractionTag(tag1) && TagUtils.isMachineExtractionTag(tag2))
				&& !(TagUtils.isGoldExtractionTag(tag1) && TagUtils.isGoldExtractionTag(tag2))) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		Tag tag = openTags.pop();
		tag.setEndIndex(text.length());
		endTag(tag);
		Tag parentTag = openTags.peek();
		// Restores the parent's name, so text after a closed script tag is kept again.
		curTagName = parentTag == null ? null : parentTag.getName().toLowerCase();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// At top level curTagName is null, which the list does not contain, so the text is kept.
		if (!IGNORE_TAGS.contains(curTagName)) {
			text.append(ch, start, length);
		}
	}

	/**
	 * Whitespace is kept even inside ignored tags.
	 */
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}

	private int getTextLength() {
		return text.length();
	}

	@SuppressWarnings("unused")
	protected void startTag(Tag tag) {
	}

	@SuppressWarnings("unused")
	protected void restartTag(Tag tag) {
	}

	/**
	 * The space is appended after the end offset is set, so it lies outside the tag's span.
	 */
	protected void endTag(Tag tag) {
		String tagName = tag.getName();
		if (TAGS_WITH_EXTRA_SPACES.contains(tagName)) {
			text.append(' ');
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Tag> getTags() {
		return tags;
	}

	public String getText() {
		return text.toString();
	}

}
