/*
 * Turns a document's text and a collection of character-offset tags into inline markup.
 * tagDocument runs its steps in a fixed order. resolveOverlaps moves some partially overlapping
 * tags to the end, then removeAlienTags cuts the text under alien tags and shifts the other
 * offsets. splitTagsAtBoundaries then cuts tags at the edges of earlier ones and sorts them, and a
 * stack writes opening and closing tags between HTML-escaped text. Offsets must be shifted before
 * splitting, because splitting reads the text by offset. Input tags can come from UIMA Chunk
 * annotations through extractDocumentTags.
 */
package com.dorsadex.nlp.uima.annotator.relations;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.dorsadex.nlp.uima.util.Tag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.cleartk.ne.type.Chunk;

import static com.dorsadex.nlp.uima.docparser.IeTagAnnotator.getTagDepth;
import static com.dorsadex.nlp.uima.docparser.IeTagAnnotator.getTagOrder;
import static com.dorsadex.nlp.uima.docparser.IeTagAnnotator.isAlienTag;
import static com.dorsadex.nlp.uima.docparser.IeTagAnnotator.isExtractionTag;
import static com.dorsadex.nlp.uima.docparser.IeTagAnnotator.setTagOrder;
import static java.lang.Math.max;
import static java.lang.String.format;
import static java.util.Comparator.comparing;
import static java.util.Comparator.comparingInt;
import static org.apache.commons.lang3.StringEscapeUtils.escapeHtml4;
import static org.apache.commons.lang3.StringEscapeUtils.escapeXml11;

public class TaggedTextService {

    /**
     * Makes one attribute-free Tag per Chunk annotation, named by its chunk type and spanning its
     * begin and end; chunkTypes lists the types to skip, so an empty set keeps every chunk.
     */
    public Collection<Tag> extractDocumentTags(JCas aJCas, Set<String> chunkTypes) {
        Collection<Chunk> chunks = JCasUtil.select(aJCas, Chunk.class);
        Collection<Tag> tags = new ArrayList<>();

        chunks.forEach(chunk -> {
            boolean excluded = chunkTypes.contains(chunk.getChunkType());
            if (!excluded) {
                Tag tag = new Tag(chunk.getChunkType(), null, Collections.emptyMap());
                tag.setStartIndex(chunk.getBegin());
                tag.setEndIndex(chunk.getEnd());

                tags.add(tag);
            }
        });

        return tags;
    }

    /**
     * Sorts a copy by start, then longer first on equal starts (e.g. [0,10] before [0,4]), before
     * the full pipeline runs.
     */
    @Deprecated
    public String tagDocumentLegacy(String docText, Collection<Tag> tags) {
        List<Tag> tagsCopy = new ArrayList<>(tags);

        tagsCopy.sort(comparing(Tag::getStartIndex)
                .thenComparing(comparing(Tag::getEndIndex).reversed()));

        return tagDocument(docText, tagsCopy);
    }

    /**
     * Tagged text is built on the fly as a collection of Tags unfolds.
     * <bf>
     * Assumes:
     * 1) if tags overlap - they are nested w/o in-tag adjustments (see splitTagsAtBoundaries()). So that there is no need
     * to "split" single tag into several ones to avoid overlapping, as you would expect to see in HTML.
     * 2) tags are sorted in the order they are appearing, taking into account nesting and tags length (longer tags go first on equal start indices)
     * 3) tags are non-empty and have no clashes
     */
    public String tagDocument(String docText, Collection<Tag> tags) {
        // resolveOverlaps may reorder the caller's collection, and later steps reset offsets on
        // the same Tag objects, so the caller's tags change too.
        List<Tag> tagsCopy = new ArrayList<>(resolveOverlaps(tags));
        StringBuilder aliensRemovedText = new StringBuilder(docText);

        // Step 1.
        removeAlienTags(aliensRemovedText, tagsCopy);

        // Alien-free text replaces docText because all offsets now refer to it.
        docText = aliensRemovedText.toString();

        // Step 2.
        // sequence order is used to preserve orders of repeated tags (e.g. <break>)
        tagsCopy = new ArrayList<>(splitTagsAtBoundaries(tagsCopy, docText));

        // Step 3.
        Deque<Tag> opened = new ArrayDeque<>();

        int startIndex = 0;
        StringBuilder taggedText = new StringBuilder(docText.length() << 1);

        for (Tag tag : tagsCopy) {

            //Flush all tags closed before current start index
            while (!opened.isEmpty()) {
                Tag curr = opened.peek();

                // The stack top is the innermost open tag, so closing stops at the first one that
                // still encloses the new tag.
                if (isCrossingTag(curr, tag)) {
                    Tag topTag = opened.pop();
                    taggedText.append(escapeHtml4(docText.substring(startIndex, topTag.getEndIndex())));
                    taggedText.append(closingTag(topTag));

                    // Moving startIndex to each written end keeps any character from being written
                    // twice.
                    startIndex = topTag.getEndIndex();
                } else {
                    break;
                }
            }

            // Text up to the new tag's start is written before its opening tag, and the tag is
            // pushed as the innermost.
            taggedText.append(escapeHtml4(docText.substring(startIndex, tag.getStartIndex())));
            taggedText.append(openingTag(tag));

            startIndex = tag.getStartIndex();
            opened.push(tag);
        }

        //Flush rest opened tags
        while (!opened.isEmpty()) {
            Tag curr = opened.pop();

            taggedText.append(escapeHtml4(docText.substring(startIndex, curr.getEndIndex())));
            taggedText.append(closingTag(curr));

            startIndex = curr.getEndIndex();
        }

        taggedText.append(escapeHtml4(docText.substring(startIndex)));

        return taggedText.toString();
    }

    /**
     * An open tag closes first when it ends before next ends, or when it ends exactly where next
     * starts and is at least as deep. Example: opened [0,5] and an empty next [5,5] fail the first
     * test, so opened closes first only if its depth is not below next's; tags without depth count
     * as deepest.
     */
    private static boolean isCrossingTag(Tag opened, Tag next) {
        return opened.getEndIndex() < next.getEndIndex() ||
                (opened.getEndIndex() == next.getStartIndex() && depthOf(opened) >= depthOf(next));
    }

    private static int depthOf(Tag tag) {
        Integer depth = getTagDepth(tag);
        return depth == null ? Integer.MAX_VALUE : depth;
    }

    /**
     * A missing attribute gives Integer.MAX_VALUE, so unordered tags sort after ordered ones with
     * the same start.
     */
    private static int getSequenceOrder(Tag tag) {
        String seq = tag.getAttribute("tag-sequence-order-artificial");
        return seq == null ? Integer.MAX_VALUE : Integer.valueOf(seq);
    }

    private static void removeAlienTags(StringBuilder aliensRemovedText, Collection<Tag> tags) {
        RangeSet<Integer> alienRanges = TreeRangeSet.create();

        Iterator<Tag> iterator = tags.iterator();

        while (iterator.hasNext()) {
            Tag tag = iterator.next();

            if (isAlienTag(tag)) {
                // Range.openClosed(start, end) holds positions start+1..end, and position i stands
                // for the character at i-1, so the characters start..end-1 are the ones cut.
                alienRanges.add(Range.openClosed(tag.getStartIndex(), tag.getEndIndex()));
                iterator.remove();
            }
        }

        // Maps each position 0..length to the number of cut characters before it; the capacity is
        // sized so length+1 entries fit without rehashing.
        Map<Integer, Integer> indexShifting = new HashMap<>(max((int) (aliensRemovedText.length() / 0.75f) + 1, 16));
        indexShifting.put(0, 0);
        int shift = 0;

        for (int i = 1; i <= aliensRemovedText.length(); i++) {
            if (alienRanges.contains(i)) {
                shift++;
            }

            indexShifting.put(i, shift);
        }

        // Example: an alien [2,4] gives shifts 0,0,0,1,2,2 for positions 0..5, so a tag [4,5]
        // becomes [2,3]. Offsets outside 0..length have no entry, and unboxing the null throws
        // NullPointerException.
        tags.forEach(tag -> {
            tag.setStartIndex(tag.getStartIndex() - indexShifting.get(tag.getStartIndex()));
            tag.setEndIndex(tag.getEndIndex() - indexShifting.get(tag.getEndIndex()));
        });

        int pos = aliensRemovedText.length();

        //remove rear first to avoid index shifting
        for (int i = pos; i > 0; i--) {
            if (alienRanges.contains(i)) {
                aliensRemovedText.deleteCharAt(i - 1);
            }
        }
    }

    /**
     * Finds neighbouring tags (by start index) that partially overlap, keeps those of them that
     * are connected to more than one other such tag but not to more than one of the kept ones,
     * and moves the kept tags to the end of the given collection, sorted by start index.
     * @return the given collection, possibly reordered
     */
    private Collection<Tag> resolveOverlaps(Collection<Tag> givenTags) {
        Set<Tag> suspects = new HashSet<>();

        List<Tag> tags = new ArrayList<>(givenTags);

        tags.sort(comparingInt(Tag::getStartIndex));

        for (int i = 0; i < tags.size() - 1; i++) {
            Tag tag1 = tags.get(i);
            Tag tag2 = tags.get(i + 1);

            // Only neighbours in start order are compared, and only a strict partial overlap
            // counts. Example: A[0,5], B[3,8], C[6,10] makes all three suspects.
            if (Range.closed(tag1.getStartIndex(), tag1.getEndIndex())
                    .isConnected(Range.closed(tag2.getStartIndex(), tag2.getEndIndex())) &&
                    tag1.getEndIndex() > tag2.getStartIndex() && tag1.getEndIndex() < tag2.getEndIndex()) {
                suspects.add(tag1);
                suspects.add(tag2);
            }
        }

        if (suspects.isEmpty()) {
            return givenTags;
        }

        // In the example only B touches two other suspects, so lessSuspects is {B}, and the second
        // pass keeps it.
        Set<Tag> lessSuspects = findMultiOverlapTags(suspects);

        lessSuspects.removeAll(findMultiOverlapTags(lessSuspects));

        // Moving B last lets splitTagsAtBoundaries cut B at the edges of A and C into [3,5],
        // [5,6], [6,8] instead of cutting them; if every given tag would move, the order is left
        // alone.
        if (givenTags.size() != lessSuspects.size()) {
            List<Tag> lessSuspectsSorted = new ArrayList<>();

            lessSuspects.forEach(tag -> {
                lessSuspectsSorted.add(tag);
                givenTags.remove(tag);
            });

            lessSuspectsSorted.sort(comparingInt(Tag::getStartIndex));

            givenTags.addAll(lessSuspectsSorted);
        }

        return givenTags;
    }

    /**
     * Counts, for each tag, the other tags whose closed range meets its own, touching ends
     * included.
     */
    private static Set<Tag> findMultiOverlapTags(Collection<Tag> highInterSections) {
        Set<Tag> multiIntersections = new HashSet<>();

        for (Tag tag : highInterSections) {
            int counter = 0;
            for (Tag t : highInterSections) {
                if (Range.closed(t.getStartIndex(), t.getEndIndex()).isConnected(
                        Range.closed(tag.getStartIndex(), tag.getEndIndex()))
                        && !tag.equals(t)) {
                    counter++;
                }
            }

            if (counter > 1) {
                multiIntersections.add(tag);
            }
        }

        return multiIntersections;
    }


    private static Collection<Tag> extractChunkTags(JCas aJCas, Set<String> chunkTypes) {
        Collection<Chunk> chunks = JCasUtil.select(aJCas, Chunk.class);
        Collection<Tag> tags = new ArrayList<>();

        chunks.forEach(chunk -> {
            boolean excluded = chunkTypes.contains(chunk.getChunkType());
            if (!excluded) {
                Tag tag = new Tag(chunk.getChunkType(), null, Collections.emptyMap());
                tag.setStartIndex(chunk.getBegin());
                tag.setEndIndex(chunk.getEnd());

                tags.add(tag);
            }
        });

        return tags;
    }

    /**
     * Splits each tag at the start and end indexes of the preceding tags that fall strictly inside it,
     * assigns sequence orders and sorts the result by start index and sequence order.
     */
    private Collection<Tag> splitTagsAtBoundaries(Collection<Tag> allTags,
                                                  String text) {
        // Null or empty input is returned as is.
        if (CollectionUtils.isEmpty(allTags)) {
            return allTags;
        }

        // New orders continue from the highest existing tag order, counting missing orders as 0.
        int tagSeqOrder = allTags.stream()
                .mapToInt(tag -> Optional.ofNullable(getTagOrder(tag)).orElse(0))
                .max()
                .orElseGet(() -> 0);

        List<Tag> splitTags = new ArrayList<>();
        NavigableSet<Integer> tagResourceBoundaries = new TreeSet<>();

        // Each tag is cut at the offsets of earlier tags that lie strictly inside it, so a tag
        // that only shares an edge stays whole; all its pieces share one order value.
        for (Tag tag : allTags) {
            NavigableSet<Integer> boundaries = tagResourceBoundaries.subSet(tag.getStartIndex(), false,
                    tag.getEndIndex(), false);

            if (CollectionUtils.isNotEmpty(boundaries)) {
                splitTags.addAll(splitTagAt(tag, text, boundaries, tagSeqOrder++));
            } else {
                if (isExtractionTag(tag)) {
                    setTagOrder(tag, tagSeqOrder++);
                }
                splitTags.add(tag);
            }

            // Original offsets are recorded even for split tags, so later tags are cut at them
            // too.
            tagResourceBoundaries.add(tag.getStartIndex());
            tagResourceBoundaries.add(tag.getEndIndex());
        }

        // Start, then sequence order, is the order that the stack writer in tagDocument consumes.
        splitTags.sort(
                comparing(Tag::getStartIndex)
                        .thenComparing(TaggedTextService::getSequenceOrder));

        return splitTags;
    }

    private List<Tag> splitTagAt(Tag tag,
                                       String text,
                                       NavigableSet<Integer> offsets, int order) {
        List<Tag> splitTags = new ArrayList<>();
        Integer prev = tag.getStartIndex();

        for (Integer offset : offsets) {
            // A piece is kept only when the tag's text from prev to the tag's end is not blank.
            // Example: tag [0,10] with offsets {4,7} yields [0,4], [4,7], [7,10].
            if (StringUtils.isNotBlank(text.substring(prev, tag.getEndIndex()))) {
                splitTags.add(copyTagWithRange(tag, prev, offset, order));
            }
            prev = offset;
        }

        if (StringUtils.isNotBlank(text.substring(prev, tag.getEndIndex()))) {
            splitTags.add(copyTagWithRange(tag, prev, tag.getEndIndex(), order));
        }

        return splitTags;
    }

    private static Tag copyTagWithRange(Tag source, Integer startIndex,
                                             Integer endIndex, int sequenceOrder) {
        Tag copy = new Tag(source);
        copy.setStartIndex(startIndex);
        copy.setEndIndex(endIndex);

        setTagOrder(copy, sequenceOrder);

        return copy;
    }

    protected String getTabIndexAttribute() {
        return "tabnumber";
    }

    private static Comparator<Tag> tagOrderComparator() {
        return comparing(Tag::getStartIndex)
                .thenComparing(TaggedTextService::getSequenceOrder);
    }

    private static Comparator<Tag> nestedTagComparator() {
        return comparing(Tag::getStartIndex)
                .thenComparing(comparing(Tag::getEndIndex).reversed());
    }

    private static String closingTag(Tag tag) {
        return new StringBuilder("</").append(tag.getName()).append(">").toString();
    }

    /**
     * Values are escaped for XML 1.1, and the two internal depth and sequence-order attributes are
     * left out; e.g. name b with class x gives <b class="x">.
     */
    private static String openingTag(Tag tag) {
        StringBuilder tagAttributes = new StringBuilder(new StringBuilder("<").append(tag.getName()).toString());

        for (Map.Entry<String, String> attribute : tag.getAttributes().entrySet()) {
            String key = attribute.getKey();

            if (!"tag-depth-artificial".equals(key) && !"tag-sequence-order-artificial".equals(key)) {
                tagAttributes.append(format(" %s=\"%s\"", key, escapeXml11(attribute.getValue())));
            }
        }

        return tagAttributes + ">";
    }
}
