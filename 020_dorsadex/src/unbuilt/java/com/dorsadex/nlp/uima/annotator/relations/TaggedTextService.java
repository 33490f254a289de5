/*
 * Renders a document's text with inline markup for a set of Tag spans, escaping the text between
 * tags as HTML. tagDocument reorders partly overlapping tags with resolveCrossings, strips
 * alien-tag text and shifts the remaining offsets to match. It then numbers extraction tags and
 * splits tags that contain earlier tag boundaries. Finally it walks the tags by start index with a
 * stack of open tags, closing each one before a tag it cannot contain. Tag offsets and order
 * attributes, and the caller's collection, are changed in place.
 */
package com.dorsadex.nlp.uima.annotator.relations;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.dorsadex.nlp.uima.docparser.IeTagUtil;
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
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({
        "unused",
        "WeakerAccess"
})
public class TaggedTextService {

    @Deprecated
    public String tagDocumentLegacy(String docText, Collection<Tag> tags) {
        final List<Tag> tagList = new ArrayList<>(tags);
        // For equal starts the larger end comes first, so an enclosing tag precedes the tags it
        // contains.
        tagList.sort(Comparator.comparing(Tag::getStartIndex).thenComparing(Comparator.comparing(Tag::getEndIndex).reversed()));
        return tagDocument(docText, tagList);
    }

    public String tagDocument(String docText, Collection<Tag> tags) {
        final List<Tag> tagList = new ArrayList<>(resolveCrossings(tags));
        // Alien tags leave tagList and their characters leave the builder, so from here on docText
        // and every offset refer to the shortened text.
        final StringBuilder docBuilder = new StringBuilder(docText);
        removeAlienTags(docBuilder, tagList);
        docText = docBuilder.toString();

        final Collection<Tag> orderTags = assignExtractionOrder(tagList, docText);
        final Deque<Tag> stack = new ArrayDeque<>();

        int currentPos = 0;
        final StringBuilder docTextWithTags = new StringBuilder(docText.length() << 1);
        for (final Tag tag : orderTags) {
            // Open tags that cannot enclose the next tag are closed innermost first, each preceded
            // by the escaped text up to its end.
            while (!stack.isEmpty() && isCrossing(stack.peek(), tag)) {
                final Tag popped = stack.pop();
                final String safeHtml = StringEscapeUtils.escapeHtml4(docText.substring(currentPos, popped.getEndIndex()));
                docTextWithTags.append(safeHtml);
                docTextWithTags.append(closingTagOf(popped));
                currentPos = popped.getEndIndex();
            }

            final String safeHtml = StringEscapeUtils.escapeHtml4(docText.substring(currentPos, tag.getStartIndex()));
            docTextWithTags.append(safeHtml);
            docTextWithTags.append(openingTagOf(tag));
            currentPos = tag.getStartIndex();
            stack.push(tag);
        }
        // Tags still open after the last opening are closed innermost first, and the text after
        // the last closing is appended.
        while (!stack.isEmpty()) {
            final Tag tag = stack.pop();
            final String safeHtml = StringEscapeUtils.escapeHtml4(docText.substring(currentPos, tag.getEndIndex()));

            docTextWithTags.append(safeHtml);
            docTextWithTags.append(closingTagOf(tag));
            currentPos = tag.getEndIndex();
        }
        docTextWithTags.append(StringEscapeUtils.escapeHtml4(docText.substring(currentPos)));
        return docTextWithTags.toString();
    }

    // The open tag must close first when it ends before the new tag ends, or when it ends exactly
    // where the new tag starts and is not shallower. For example, open [0,10) and new [2,5) nest,
    // while open [0,5) and new [5,9) close first since 5 < 9.
    private static boolean isCrossing(final Tag outerTag, final Tag innerTag) {
        return outerTag.getEndIndex() < innerTag.getEndIndex() ||
                (outerTag.getEndIndex() == innerTag.getStartIndex() && depthOf(outerTag) >= depthOf(innerTag));
    }

    private static int depthOf(final Tag tag) {

        // Tags without a depth count as deepest (Integer.MAX_VALUE) in the isCrossing comparison.
        return Optional.ofNullable(IeTagUtil.getTagDepth(tag)).orElse(Integer.MAX_VALUE);
    }

    private static int sequenceOrderOf(final Tag tag) {

        // A missing sequence order sorts the tag after tags at the same start that have one.
        return Optional.ofNullable(tag.getAttribute("tag-sequence-order-artificial")).map(Integer::valueOf)
                .orElse(Integer.MAX_VALUE);
    }

    private static void removeAlienTags(final StringBuilder builder, final Collection<Tag> tags) {
        final RangeSet<Integer> alignedRangeSet = TreeRangeSet.create();
        Iterator<Tag> it = tags.iterator();
        while (it.hasNext()) {
            Tag alienTag = it.next();
            if (IeTagUtil.isAlienTag(alienTag)) {
                // Range (start, end] marks positions start+1..end, each standing for the character
                // just before it, so indices start..end-1 are removed.
                alignedRangeSet.add(Range.openClosed(alienTag.getStartIndex(), alienTag.getEndIndex()));
                it.remove();
            }
        }

        // movementMapping[i] counts removed characters before offset i, and its capacity is sized
        // so every offset fits without rehashing. Example: in "abXYcd" an alien tag [2,4) gives
        // 0,0,0,1,2,2,2 for offsets 0..6, so a tag [4,6) becomes [2,4).
        final Map<Integer, Integer> movementMapping = new HashMap<>(Math.max((int) (builder.length() / .75f) + 1, 16));
        int movement = 0;
        movementMapping.put(0, movement);
        for (int i = 1; i <= builder.length(); i++) {
            if (alignedRangeSet.contains(i)) {
                movement++;
            }

            movementMapping.put(i, movement);
        }

        for (Tag tag : tags) {
            tag.setStartIndex(tag.getStartIndex() - movementMapping.get(tag.getStartIndex()));
            tag.setEndIndex(tag.getEndIndex() - movementMapping.get(tag.getEndIndex()));
        }

        // Deleting from the end keeps the lower indices still to be checked valid.
        for (int i = builder.length(); i > 0; i--) {
            if (alignedRangeSet.contains(i)) {
                builder.deleteCharAt(i - 1);
            }
        }
    }

    private Collection<Tag> assignExtractionOrder(final Collection<Tag> tags, final String docText) {
        if (CollectionUtils.isEmpty(tags)) {
            return tags;
        }

        // New numbering starts at the highest existing order, with missing orders counted as 0.
        final int maxTagOrder = tags.stream().mapToInt(tag -> Optional.ofNullable(IeTagUtil.getTagOrder(tag)).orElse(0)).max().orElseGet(() -> 0);
        final List<Tag> orderTags = new ArrayList<>();
        final NavigableSet<Integer> positions = new TreeSet<>();

        int currentOrder = maxTagOrder;
        for (Tag tag : tags) {
            // positions holds the start and end of every tag already visited, in collection order.
            // Any of them strictly inside this tag splits it, and all pieces share one new order.
            final NavigableSet<Integer> subsetPositions = positions.subSet(tag.getStartIndex(), false, tag.getEndIndex(), false);
            if (CollectionUtils.isNotEmpty(subsetPositions)) {
                orderTags.addAll(splitByInnerBoundaries(tag, docText, subsetPositions, currentOrder++));
            } else {
                if (IeTagUtil.isExtractionTag(tag)) {
                    IeTagUtil.setTagOrder(tag, currentOrder++);
                }
                orderTags.add(tag);
            }

            positions.add(tag.getStartIndex());
            positions.add(tag.getEndIndex());
        }

        orderTags.sort(Comparator.comparing(Tag::getStartIndex).thenComparing(TaggedTextService::sequenceOrderOf));
        return orderTags;
    }

    private List<Tag> splitByInnerBoundaries(final Tag tag, final String docText, final NavigableSet<Integer> subsetPositions, final int order) {
        final List<Tag> innerTags = new ArrayList<>();
        int previousPos = tag.getStartIndex();
        for (final Integer position : subsetPositions) {
            // A piece is kept only when the text from its start to the end of the whole tag is not
            // blank. Example: a tag [0,10) with inner positions {3,7} gives [0,3), [3,7) and
            // [7,10).
            if (StringUtils.isNotBlank(docText.substring(previousPos, tag.getEndIndex()))) {
                innerTags.add(copyWithRange(tag, previousPos, position, order));
            }
            previousPos = position;
        }

        if (StringUtils.isNotBlank(docText.substring(previousPos, tag.getEndIndex()))) {
            innerTags.add(copyWithRange(tag, previousPos, tag.getEndIndex(), order));
        }
        return innerTags;
    }

    private static Tag copyWithRange(final Tag source, final int start, final int end, final int order) {
        final Tag innerTag = new Tag(source);
        innerTag.setStartIndex(start);
        innerTag.setEndIndex(end);
        IeTagUtil.setTagOrder(innerTag, order);
        return innerTag;
    }

    private static Comparator<Tag> sequenceOrderComparator() {

        return Comparator.comparing(Tag::getStartIndex).thenComparing(TaggedTextService::sequenceOrderOf);
    }

    private static Comparator<Tag> nestingComparator() {

        return Comparator.comparing(Tag::getStartIndex).thenComparing(Comparator.comparing(Tag::getEndIndex)
                .reversed());
    }

    private static String closingTagOf(final Tag tag) {
        final StringBuilder closingTag = new StringBuilder("</").append(tag.getName());
        closingTag.append(">");
        return closingTag.toString();
    }

    private static String openingTagOf(final Tag tag) {
        final StringBuilder text = new StringBuilder("<").append(tag.getName());

        tag.getAttributes().entrySet().forEach(entry -> {
            final String name = entry.getKey();
            // The two artificial attributes are left out of the markup; other values are XML 1.1
            // escaped inside double quotes.
            if (!"tag-depth-artificial".equals(name) && !"tag-sequence-order-artificial"
                    .equals(name))
            {
                final String safeXml = StringEscapeUtils.escapeXml11(entry.getValue());
                text.append(String.format(" %s=\"%s\"", name, safeXml));
            }
        });

        text.append(">");
        return text.toString();
    }

    private static Set<Tag> findCrossingTags(final Collection<Tag> tags) {
        final Set<Tag> crossingTags = new HashSet<>();
        for (final Tag tag : tags) {
            int connectedActiveTagsCount = 0;
            for (final Tag compareTag : tags) {
                // Closed ranges make touching tags count as connected, as with [0,5] and [5,9]. A
                // tag is reported when it connects with two or more others, and equals() excludes
                // the tag itself.
                if (Range.closed(compareTag.getStartIndex(), compareTag.getEndIndex()).isConnected(Range.closed(tag.getStartIndex(), tag.getEndIndex()))) {
                    if (!tag.equals(compareTag)) {
                        connectedActiveTagsCount++;
                    }
                }
            }
            if (connectedActiveTagsCount > 1) {
                crossingTags.add(tag);
            }
        }
        return crossingTags;
    }

    /**
     * Resolves partly overlapping tags: tags that cross a neighbour are collected, and those of them
     * that remain after excluding the ones connected to more than one other crossing tag are moved
     * to the end of the given collection, sorted by start index.
     */
    private Collection<Tag> resolveCrossings(final Collection<Tag> initTags) {
        final Set<Tag> crossingCandidates = new HashSet<>();
        final List<Tag> tags = new ArrayList<>(initTags);
        tags.sort(Comparator.comparingInt(Tag::getStartIndex));
        for (int i = 0; i < tags.size() - 1; i++) {
            final Tag innerTag = tags.get(i);
            final Tag candidateTag = tags.get(i + 1);
            if (Range.closed(innerTag.getStartIndex(), innerTag.getEndIndex()).isConnected(Range.closed(candidateTag.getStartIndex
                    (), candidateTag.getEndIndex()))) {
                // Partial overlap means the first tag ends strictly inside the second: [0,5) and
                // [3,8) qualify, while nested [0,8) and [3,5) or touching [0,5) and [5,8) do not.
                if (innerTag.getEndIndex() > candidateTag.getStartIndex() && innerTag.getEndIndex() <
                        candidateTag.getEndIndex())
                {
                    crossingCandidates.add(innerTag);
                    crossingCandidates.add(candidateTag);
                }
            }
        }
        if (crossingCandidates.isEmpty()) {
            return initTags;
        }
        final Set<Tag> forbiddenTags = findCrossingTags(crossingCandidates);
        // Each tag that itself connects with two or more other forbidden tags is dropped from the
        // forbidden set.
        forbiddenTags.removeAll(findCrossingTags(forbiddenTags));
        // When every tag is forbidden the collection is left as is. Otherwise the forbidden tags
        // are removed and re-appended in start order.
        if (initTags.size() != forbiddenTags.size()) {
            final List<Tag> resolvedTags = new ArrayList<>();
            forbiddenTags.forEach(forbiddenTag -> {
                resolvedTags.add(forbiddenTag);
                initTags.remove(forbiddenTag);
            });
            resolvedTags.sort(Comparator.comparingInt(Tag::getStartIndex));
            initTags.addAll(resolvedTags);
        }
        return initTags;
    }
}
