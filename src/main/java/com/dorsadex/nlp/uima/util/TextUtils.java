package com.dorsadex.nlp.uima.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

/**
 * Text helpers over plain strings and jsoup-parsed markup. collectDocumentTags walks the parsed
 * XML depth first and appends every text node to one shared builder. The builder's length at any
 * moment is therefore the offset in the markup-free text, and each element records that length
 * before and after its children.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * True when the text between begin (inclusive) and end (exclusive) holds only whitespace.
     */
    public static boolean isEmptyTextBetweenIndexes(String text, int begin, int end) {
        // substring throws IndexOutOfBoundsException when an index lies outside the text or begin
        // > end. begin == end gives an empty string, which counts as blank.
        return StringUtils.isBlank(text.substring(begin, end));
    }

    /**
     * Legacy tag parsing: reads the tagged text as XML and returns every element as a tag, in
     * document order, with its attributes, its text and its offsets in the text without markup.
     */
    public static List<Tag> collectDocumentTags(String taggedText) {
        List<Tag> tags = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        // The XML parser keeps the tags as written and adds no html or body wrapper, so offsets
        // count only the document's own text.
        for (Node node : Jsoup.parse(taggedText, "", Parser.xmlParser()).childNodes()) {
            collectTags(node, text, tags);
        }
        return tags;
    }

    private static void collectTags(Node node, StringBuilder text, List<Tag> tags) {
        // Nodes that are neither text nor elements, such as comments, add no text and no tag.
        if (node instanceof TextNode) {
            text.append(((TextNode) node).getWholeText());
        } else if (node instanceof Element) {
            Element element = (Element) node;
            // Attribute names are looked up ignoring case; a later attribute that differs only in
            // case overwrites the earlier value.
            Map<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Attribute attribute : element.attributes()) {
                attributes.put(attribute.getKey(), attribute.getValue());
            }
            Tag tag = new Tag(element.tagName(), attributes);
            // The tag is added before its children, so outer tags come first.
            tags.add(tag);
            // The end offset and the text are set only after the children are visited. For
            // example, "<a>x<b>yz</b></a>" gives a as 0..3 with text "xyz", and b as 1..3 with
            // text "yz".
            int start = text.length();
            for (Node child : element.childNodes()) {
                collectTags(child, text, tags);
            }
            tag.setStartIndex(start);
            tag.setEndIndex(text.length());
            tag.setText(text.substring(start));
        }
    }
}
