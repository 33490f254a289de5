/*
 * Works with HTML in which extracted fields are elements whose class contains "extraction-tag".
 * IeParser parses such HTML into Tag objects with plain-text positions, and the collect methods
 * keep only the marked tags. collectTagsMap groups them by field name, and getChunksOfTags splits
 * one field's tags into chunks that share a "tagorder" attribute. The chunk helpers then derive
 * text, corrected values, scores, tab numbers and start positions from those chunks.
 * extractTaggedText goes the other way and builds such HTML from a JCas through TaggedTextService.
 */
package com.dorsadex.nlp.uima.util;

import com.dorsadex.nlp.uima.annotator.ie.IeParser;
import com.dorsadex.nlp.uima.annotator.relations.TaggedTextService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.JCas;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaggedTextUtils {

    private static final Logger logger = LoggerFactory.getLogger(TaggedTextUtils.class);

    /**
     * Group 1 captures the element name of any start tag that has whitespace after the name and
     * "extraction-tag" anywhere in its attributes. The pattern has no anchors, so MULTILINE does
     * not change what it matches.
     */
    private static final Pattern EXTRACTION_TAG_PATTERN = Pattern.compile("<(\\w+)\\s[^>]*extraction-tag[^>]*>",
                                                                          Pattern.MULTILINE);

    private TaggedTextUtils() {
    }

    public static Map<String, List<Tag>> collectTagsMap(final String html) {
        return collectTagsMap(html, false);
    }

    public static Map<String, List<Tag>> collectTagsMap(final String html, final boolean useFirstIndex) {
        final IeParser.ParseResult result = IeParser.newInstance().parse(html);
        final String documentText = result.getText();

        return result.getTags().stream()
                .filter(tag -> {
                    if (StringUtils.isNotBlank(tag.getAttribute("class")) && tag.getAttribute("class").contains("extraction-tag")) {
                        return true;
                    } else {
                        return false;
                    }
                })
                .map(tag -> {
                    final String fieldText = tag.getText();
                    tag.setText(fieldText);
                    // The returned tags no longer hold the document text.
                    tag.setDocumentText(null);
                    // valueIndex counts non-overlapping occurrences of the tag's text in the plain
                    // text before its start. For "a x b x" with a tag on the second "x" (start 6),
                    // the prefix "a x b " holds one "x", so the value is 1. useFirstIndex forces
                    // 0.
                    tag.setValueIndex(useFirstIndex ? 0 : StringUtils.countMatches(documentText.substring(0, tag.getStartIndex()), tag.getText()));
                    return tag;
                }).collect(Collectors.groupingBy(Tag::getName));
    }

    public static List<Tag> collectTabNumbers(final String html) {
        final IeParser.ParseResult result = IeParser.newInstance().parse(html);

        return result.getTags().stream()
                .filter(tag -> {
                    if (StringUtils.isNotBlank(tag.getAttribute("class")) && tag.getAttribute("class").contains("extraction-tag")
                            && StringUtils.isNotBlank(tag.getAttribute("tabnumber"))) {
                        return true;
                    } else {
                        return false;
                    }
                }).map(tag -> {
                    // The new tag carries only the name, the positions and tabnumber. Its
                    // positions prefer the "begin" and "end" attributes over the parsed indexes.
                    final Tag tabNumberTag = new Tag(tag.getName());
                    tabNumberTag.setStartIndex(getStartIndex(tag));
                    tabNumberTag.setEndIndex(getEndIndex(tag));
                    tabNumberTag.getAttributes().put("tabnumber", tag.getAttribute("tabnumber"));
                    return tabNumberTag;
                })
                .collect(Collectors.toList());
    }

    public static String extractTaggedText(final JCas jcas, final Collection<String> fieldNames) {
        String html = "";
        try {
            final TaggedTextService taggedTextService = new TaggedTextService();
            final Collection<Tag> tags = taggedTextService.extractDocumentTags(jcas, new HashSet<>(fieldNames));
            html = taggedTextService.tagDocumentLegacy(jcas.getDocumentText(), tags);
        } catch (final Exception e) {
            // On any failure the error is logged and an empty string is returned.
            logger.error("Exception during extract tagged text", e);
        }
        return html;
    }

    protected static int getStartIndex(final Tag tag) {
        final String begin = tag.getAttribute("begin");
        if (begin == null) {
            return tag.getStartIndex();
        } else {
            // A present but non-numeric "begin" throws NumberFormatException. getEndIndex behaves
            // the same for "end".
            return Integer.parseInt(begin);
        }
    }

    protected static int getEndIndex(final Tag tag) {
        final String end = tag.getAttribute("end");
        if (end == null) {
            return tag.getEndIndex();
        } else {
            return Integer.parseInt(end);
        }
    }

    public static Collection<List<Tag>> getChunksOfTags(final Map<String, List<Tag>> fieldsMap, final String fieldName) {
        return fieldsMap.getOrDefault(fieldName, Collections.emptyList()).stream()
                .collect(Collectors.groupingBy(tag -> {
                    final String tagOrder = tag.getAttribute("tagorder");
                    if (StringUtils.isNotBlank(tagOrder)) {
                        return tagOrder;
                    }
                    // A tag without tagorder gets a random key, so it forms a chunk by itself.
                    // Tags keep their input order within a chunk, and chunks are ordered by their
                    // smallest start index.
                    return UUID.randomUUID().toString();
                }))
                .values().stream()
                .sorted(Comparator.comparingInt(TaggedTextUtils::getMinStartIndex))
                .collect(Collectors.toList());
    }

    public static String getTabNumberAttr(final List<Tag> chunk) {
        for (final Tag tag : chunk) {
            final String tabNumberStr = tag.getAttribute("tabnumber");
            // With one argument, isNoneBlank behaves like isNotBlank. The first tag with a
            // tabnumber decides the result.
            if (StringUtils.isNoneBlank(tabNumberStr)) {
                return tabNumberStr;
            }
        }

        return null;
    }

    public static List<Integer> getTabNumbers(final Tag tag) {
        final String tabNumberStr = tag.getAttribute("tabnumber");
        if (StringUtils.isNoneBlank(tabNumberStr)) {
            // tabnumber holds pipe-separated integers, so "2|5" gives [2, 5]. A part that is not a
            // plain integer, including one with spaces, throws NumberFormatException.
            return Arrays.stream(tabNumberStr.split("\\|")).map(Integer::valueOf).collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    public static List<Integer> getTabNumbers(final List<Tag> chunk) {
        for (final Tag tag : chunk) {
            final String tabNumberStr = tag.getAttribute("tabnumber");
            if (StringUtils.isNoneBlank(tabNumberStr)) {
                return getTabNumbers(tag);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Tag texts are joined with spaces, then each whitespace run becomes one space. For example,
     * "New\n" and "York" become "New York".
     */
    public static String getChunkText(final List<Tag> chunk) {
        return chunk.stream()
                .map(Tag::getText)
                .collect(Collectors.joining(" "))
                .replaceAll("\\s+", " ");
    }

    public static String getChunkCorrectedText(final List<Tag> chunk) {
        // Only tags with a data-value attribute count. Repeated values are kept once in first-seen
        // order, and the result is an empty string when no tag has one.
        return chunk.stream().filter(tag -> {
            if (tag.getAttribute("data-value") != null) {
                return true;
            } else {
                return false;
            }
        }).map(tag -> tag.getAttribute("data-value"))
                .distinct()
                .collect(Collectors.joining(" "));

    }

    /**
     * Averages the non-blank "score" attributes. For example, 0.8 and 0.6 give 0.7. A chunk
     * without scores gives 0.0, and a non-numeric score throws.
     */
    public static double getChunkScore(final List<Tag> chunk) {
        return chunk.stream()
                .filter(tag -> StringUtils.isNotBlank(tag.getAttribute("score")))
                .mapToDouble(tag -> Double.parseDouble(tag.getAttribute("score")))
                .average()
                .orElse(0.0);
    }

    public static int getMinStartIndex(final List<Tag> chunk) {
        // An empty chunk gives 0.
        return chunk.stream()
                .mapToInt(Tag::getStartIndex)
                .min()
                .orElse(0);
    }

    /**
     * Removes specified tag from input HTML
     *
     * @param html      Text with HTML markup
     * @param tagToFind Tag to find and remove
     * @return Cleaned text without specified tags
     */
    public static String removeTag(final String html, final String tagToFind) {
        // Start tags are removed by regex so that their attributes go with them. End tags carry no
        // attributes and are removed by literal replacement. tagToFind is inserted into the regex
        // unquoted.
        String text = html;
        // Start tag
        text = text.replaceAll("<" + tagToFind + "[^>]*>", "");
        // End tag
        text = text.replace("</" + tagToFind + ">", "");
        return text;
    }

    public static Set<String> getExtractionTags(final String taggedText) {
        final Matcher matcher = EXTRACTION_TAG_PATTERN.matcher(taggedText);
        // A HashSet is used, so each element name appears once and the order is unspecified.
        final Set<String> fields = new HashSet<>();
        while (matcher.find()) {
            fields.add(matcher.group(1));
        }
        return fields;
    }

}
