/*
 * Renders plain text plus a set of character-offset tags as escaped, XML-like markup. tagDocument
 * drives the pipeline: tags converted from DTOs first have some crossing tags moved to the end of
 * the list, then alien tags are dropped and their characters cut from the text with the other
 * offsets shifted, then the remaining tags are split at boundaries of earlier tags and sorted, and
 * finally a stack of open tags emits elements around escaped text runs. The same Tag objects are
 * mutated in place across these steps, so the call order matters.
 */
package com.dorsadex.automl.annotator.relations;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.dorsadex.nlp.automl.docparser.TagDTO;
import com.dorsadex.nlp.uima.TagUtils;
import com.dorsadex.nlp.uima.util.Tag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class TaggedTextService {

    public String tagDocument(String text, Collection<TagDTO> tags) {
        List<Tag> tagList = tags.stream().map(TagUtils::convertDtoToTag).collect(Collectors.toList());
        // The copy is a mutable list, which removeAlienTags needs because it deletes alien tags
        // through the list's iterator.
        List<Tag> noCrossLabels = new ArrayList<>(removeCrossingTags(tagList));

        final StringBuilder textWithoutAlienTags = new StringBuilder(text);
        // Shortens the text and also rewrites the start and end offsets of the remaining tags in
        // place.
        removeAlienTags(textWithoutAlienTags, noCrossLabels);
        String xmlTextWithoutAlienTags = textWithoutAlienTags.toString();

        Collection<Tag> sortedTags = orderAndSplitTags(noCrossLabels, text);
        Deque<Tag> openedTags = new ArrayDeque<>();
        int currentPos = 0;
        StringBuilder resultXml = new StringBuilder(xmlTextWithoutAlienTags.length() << 1);
        // Tags come sorted by start, so before a tag opens, every open tag it does not nest in is
        // popped, flushing escaped text up to that tag's end before its closing element.
        for (Tag tag : sortedTags) {
            while (!openedTags.isEmpty() && isNotNestedIn(tag, openedTags.peek())) {
                Tag closedTag = openedTags.pop();
                resultXml.append(StringEscapeUtils.escapeHtml4(xmlTextWithoutAlienTags.substring(currentPos, closedTag.getEndIndex())));
                resultXml.append(closingTag(closedTag));
                currentPos = closedTag.getEndIndex();
            }
            resultXml.append(StringEscapeUtils.escapeHtml4(xmlTextWithoutAlienTags.substring(currentPos, tag.getStartIndex())));
            resultXml.append(openingTag(tag));
            currentPos = tag.getStartIndex();
            openedTags.push(tag);
        }
        // Closes whatever is still open, innermost first; the text after the last end offset
        // follows.
        while (!openedTags.isEmpty()) {
            Tag closedTag = openedTags.pop();
            resultXml.append(StringEscapeUtils.escapeHtml4(xmlTextWithoutAlienTags.substring(currentPos, closedTag.getEndIndex())));
            resultXml.append(closingTag(closedTag));
            currentPos = closedTag.getEndIndex();
        }
        resultXml.append(StringEscapeUtils.escapeHtml4(xmlTextWithoutAlienTags.substring(currentPos)));
        return resultXml.toString();
    }

    // true when the opened tag (otherTag) has to be closed before tag is opened
    private static boolean isNotNestedIn(Tag tag, Tag otherTag) {
        // The second clause only decides for a zero-length tag at the open tag's end: open [0,5)
        // at depth 2 and new [5,5) at depth 1 close the open tag first, while a new depth of 3
        // puts the empty tag inside it.
        return otherTag.getEndIndex() < tag.getEndIndex()
                || (otherTag.getEndIndex() == tag.getStartIndex()
                && TagUtils.getTagDepthWithDefault(otherTag) >= TagUtils.getTagDepthWithDefault(tag));
    }

    private static int getSequenceOrder(Tag t) {
        String order = t.getAttribute("tag-sequence-order-artificial");
        // A missing attribute sorts last among tags with the same start; a non-numeric value
        // throws NumberFormatException.
        return order == null ? Integer.MAX_VALUE : Integer.valueOf(order);
    }

    private static void removeAlienTags(StringBuilder textWithoutAlienTags, Collection<Tag> noCrossLabels) {
        RangeSet<Integer> alienRanges = TreeRangeSet.create();
        for (Iterator<Tag> labelIterator = noCrossLabels.iterator(); labelIterator.hasNext(); ) {
            Tag alienTag;
            if (TagUtils.isAlienTag(alienTag = labelIterator.next())) {
                // Open-closed ranges use 1-based character positions: alien [2,5) becomes (2,5],
                // covering positions 3 to 5, which are characters 2 to 4; overlapping alien tags
                // merge in the set, so no character counts twice.
                alienRanges.add(Range.openClosed(alienTag.getStartIndex(), alienTag.getEndIndex()));
                labelIterator.remove();
            }
        }
        // Sized from the text length and the default load factor so one entry per offset fits
        // without rehashing.
        Map<Integer, Integer> alienTagMap = new HashMap<>(Math.max((int) (textWithoutAlienTags.length() / .75f) + 1, 16));
        int alienCounter = 0;
        alienTagMap.put(0, 0);
        // Maps each offset 0..length to the count of alien characters before it: for alien [2,5),
        // offsets 0-2 give 0, 3 gives 1, 4 gives 2 and 5 onward give 3, so a tag at [5,8) moves to
        // [2,5).
        for (int i = 1; i <= textWithoutAlienTags.length(); i++) {
            if (alienRanges.contains(i)) {
                alienCounter++;
            }
            alienTagMap.put(i, alienCounter);
        }
        // An offset outside 0..length has no entry, and unboxing the null throws
        // NullPointerException.
        for (Tag tag : noCrossLabels) {
            tag.setStartIndex(tag.getStartIndex() - alienTagMap.get(tag.getStartIndex()));
            tag.setEndIndex(tag.getEndIndex() - alienTagMap.get(tag.getEndIndex()));
        }
        // Deleting from the end keeps the lower positions still to be checked valid; position i is
        // character i-1.
        for (int i = textWithoutAlienTags.length(); i > 0; i--) {
            if (alienRanges.contains(i)) {
                textWithoutAlienTags.deleteCharAt(i - 1);
            }
        }
    }

    private Collection<Tag> orderAndSplitTags(Collection<Tag> tags, String text) {
        if (CollectionUtils.isEmpty(tags)) {
            return tags;
        }
        // New orders start from the largest existing tag order, with absent orders counted as 0.
        int maxTagOrder = tags.stream().mapToInt(tag -> {
            final Integer tagOrder = TagUtils.getTagOrder(tag);
            return tagOrder != null ? tagOrder : 0;
        }).max().orElse(0);
        List<Tag> result = new ArrayList<>();
        NavigableSet<Integer> startIndexes = new TreeSet<>();
        for (Tag tag : tags) {
            // Boundaries of earlier tags strictly inside this one: after A [0,10), a tag B [5,15)
            // finds {10} and splits into [5,10) and [10,15).
            NavigableSet<Integer> overlappingIndexes = startIndexes.subSet(tag.getStartIndex(), false, tag.getEndIndex(), false);
            if (CollectionUtils.isNotEmpty(overlappingIndexes)) {
                result.addAll(splitTagAt(tag, text, overlappingIndexes, maxTagOrder++));
            } else {
                if (TagUtils.isExtractionTag(tag)) {
                    TagUtils.setTagOrder(tag, maxTagOrder++);
                }
                result.add(tag);
            }
            // Boundaries are recorded after the check, so a tag is split only by tags earlier in
            // input order, which is why removeCrossingTags appends its bad tags last.
            startIndexes.add(tag.getStartIndex());
            startIndexes.add(tag.getEndIndex());
        }
        result.sort(Comparator.comparing(Tag::getStartIndex)
                .thenComparing(TaggedTextService::getSequenceOrder));
        return result;
    }

    private List<Tag> splitTagAt(Tag tag, String text, NavigableSet<Integer> indexes, int order) {
        List<Tag> result = new ArrayList<>();
        Integer startIndex = Integer.valueOf(tag.getStartIndex());
        for (Integer index : indexes) {
            // Whitespace-only or empty pieces are dropped, so the result may have fewer pieces
            // than boundaries plus one, or none.
            if (StringUtils.isNotBlank(text.substring(startIndex, index))) {
                result.add(copyTagWithRange(tag, startIndex, index, order));
            }
            startIndex = index;
        }
        if (StringUtils.isNotBlank(text.substring(startIndex, tag.getEndIndex()))) {
            result.add(copyTagWithRange(tag, startIndex, tag.getEndIndex(), order));
        }
        return result;
    }

    private static Tag copyTagWithRange(Tag tag, Integer startIndex, Integer endIndex, int order) {
        // Keeps the name and attributes; only the range and the order change.
        final Tag copy = new Tag(tag);
        copy.setStartIndex(startIndex);
        copy.setEndIndex(endIndex);
        TagUtils.setTagOrder(copy, order);
        return copy;
    }

    /**
     * Same ordering as the sort at the end of orderAndSplitTags.
     */
    private static Comparator<Tag> tagOrderComparator() {
        return Comparator.comparing(Tag::getStartIndex)
                .thenComparing(TaggedTextService::getSequenceOrder);
    }

    private static String closingTag(Tag tag) {
        return new StringBuilder("</").append(tag.getName()).append(">").toString();
    }

    private static String openingTag(Tag tag) {
        StringBuilder sb = new StringBuilder(new StringBuilder("<").append(tag.getName()).toString());
        for (Map.Entry<String, String> e : tag.getAttributes().entrySet()) {
            String key = e.getKey();
            // The internal depth and sequence attributes are left out; other values are XML 1.1
            // escaped, in the attribute map's iteration order.
            if ("tag-depth-artificial".equals(key)) {
                continue;
            }
            if ("tag-sequence-order-artificial".equals(key)) {
                continue;
            }
            sb.append(String.format(" %s=\"%s\"", key, StringEscapeUtils.escapeXml11(e.getValue())));
        }
        return sb + ">";
    }

    private static Set<Tag> findOverlappingTags(Collection<Tag> tags) {
        Set<Tag> overlappingTags = new HashSet<>();
        for (Tag first : tags) {
            // Counts other tags whose closed range touches first, so merely adjacent ranges such
            // as [0,5] and [5,9] count; equal tags are skipped, and only tags touching two or more
            // others are returned.
            int conSum = 0;
            for (Tag second : tags) {
                if (Range.closed(second.getStartIndex(), second.getEndIndex())
                        .isConnected(Range.closed(first.getStartIndex(), first.getEndIndex()))) {
                    if (!first.equals(second))
                        ++conSum;
                }
            }
            if (conSum > 1)
                overlappingTags.add(first);
        }
        return overlappingTags;
    }

    private Collection<Tag> removeCrossingTags(Collection<Tag> tags) {
        Set<Tag> crossingTags = new HashSet<>();
        List<Tag> currentTags = new ArrayList<>(tags);
        currentTags.sort(Comparator.comparingInt(Tag::getStartIndex));
        // Only neighbours in start order are compared; a pair crosses when the first ends strictly
        // inside the second, as [0,6) and [4,9), while [0,9) and [4,6) nest and are left alone.
        for (int i = 0; i < currentTags.size() - 1; i++) {
            Tag first = currentTags.get(i);
            Tag second = currentTags.get(i + 1);
            if (Range.closed(first.getStartIndex(), first.getEndIndex())
                    .isConnected(Range.closed(second.getStartIndex(), second.getEndIndex()))) {
                if (first.getEndIndex() > second.getStartIndex()) {
                    if (first.getEndIndex() < second.getEndIndex()) {
                        crossingTags.add(first);
                        crossingTags.add(second);
                    }
                }
            }
        }
        if (crossingTags.isEmpty()) {
            // Nothing crosses, so the same instance comes back untouched.
            return tags;
        }

        Set<Tag> badLabels = findOverlappingTags(crossingTags);
        // Keeps crossing tags touching two or more other crossing tags, minus those still touching
        // two or more of that kept set.
        badLabels.removeAll(findOverlappingTags(badLabels));
        // When every tag is bad nothing moves; otherwise bad tags are removed from the caller's
        // collection and appended at its end in start order.
        if (tags.size() != badLabels.size()) {
            List<Tag> badList = new ArrayList<>();
            badLabels.forEach(tag -> {
                badList.add(tag);
                tags.remove(tag);
            });
            badList.sort(Comparator.comparingInt(Tag::getStartIndex));
            tags.addAll(badList);
        }
        return tags;
    }

}
