/*
 * Finds the nearest text blocks to the left, right, top or bottom of a focus text block on its
 * page, using pixel edges. The page's childless blocks are sorted by left or top edge and cached
 * per page and direction. find locates the focus in that array by binary search and walks away
 * from it. Blocks that overlap the focus on the other axis are held in crossingMap, and the one
 * with the largest overlap is emitted once the walk passes it or meets a block that does not
 * qualify. foundBlocks and crossingMap are instance fields, so one finder must not run two
 * searches at once.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.nlp.uima.types.TextBlockAnnotation;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;

public class TextBlockFinder {

    /**
     * Shared by all finders. It holds at most 300 arrays, each dropped five minutes after its last
     * access. The cached array is handed to find as is, so it must not be changed.
     */
    private static final Cache<CacheKey, TextBlockAnnotation[]> PAGE_BLOCKS = CacheBuilder.newBuilder()
            .maximumSize(300)
            .expireAfterAccess(5, TimeUnit.MINUTES)
            .build();

    private TextBlockAnnotation focusTextBlock;

    private JCas jCas;
    /**
     * Replaced with a new list at the start of each search, so a list returned earlier is not
     * altered by later calls.
     */
    private List<TextBlockAnnotation> foundBlocks = new ArrayList<>();
    /**
     * Candidates keyed by overlap length. A block with an equal overlap replaces the earlier one,
     * and lastEntry gives the largest overlap.
     */
    private TreeMap<Integer, TextBlockAnnotation> crossingMap = new TreeMap<>();

    public TextBlockFinder(JCas jCas, TextBlockAnnotation focusTextBlock) {
        this.jCas = jCas;
        this.focusTextBlock = focusTextBlock;
    }

    public List<TextBlockAnnotation> getLeft(int limit) {
        // A block qualifies only if its right edge is at or before the focus's left edge. The walk
        // moves toward smaller left edges.
        return find(Direction.HORIZONTAL, (focus, block) -> focus.getPixelLeft() >= block.getPixelRight(), id -> id - 1, limit);
    }

    public List<TextBlockAnnotation> getRight(int limit) {
        return find(Direction.HORIZONTAL, (focus, block) -> focus.getPixelRight() <= block.getPixelLeft(), id -> id + 1, limit);
    }

    public List<TextBlockAnnotation> getUp(int limit) {
        // The vertical pair works the same way on top and bottom edges, walking by top edge.
        return find(Direction.VERTICAL, (focus, block) -> focus.getPixelTop() >= block.getPixelBottom(), id -> id - 1, limit);
    }

    public List<TextBlockAnnotation> getDown(int limit) {
        return find(Direction.VERTICAL, (focus, block) -> focus.getPixelBottom() <= block.getPixelTop(), id -> id + 1, limit);
    }

    /**
     * Returns at most limit blocks, in the order they are emitted during the walk. The list is
     * empty when the focus is not in the sorted array.
     */
    public List<TextBlockAnnotation> find(Direction direction,
                                          BiPredicate<TextBlockAnnotation, TextBlockAnnotation> directionPredicate,
                                          Function<Integer, Integer> nextId, int limit) {
        TextBlockAnnotation[] neighbours = getSortedBlocks(direction);
        // binarySearch needs the array sorted by the same comparator, which getSortedBlocks
        // provides. Any block whose edge equals the focus's edge counts as a match.
        int focusId = Arrays.binarySearch(neighbours, focusTextBlock, direction.comparator);
        if (focusId < 0) {
            return Collections.emptyList();
        }

        foundBlocks = new ArrayList<>();

        int id = focusId;
        // At most one block is added per pass, so the result never exceeds limit. The first pass
        // visits the focus itself, which fails every predicate unless it has zero width or height.
        while (id >= 0 && id < neighbours.length && foundBlocks.size() < limit) {
            TextBlockAnnotation textBlockAnnotation = neighbours[id];

            // If the current block lies wholly beyond the best pending candidate in the search
            // direction, that candidate is emitted first.
            flushCrossingIf(directionPredicate, textBlockAnnotation);

            int crossing = 0;

            if (directionPredicate.test(focusTextBlock, textBlockAnnotation)) {
                // For VERTICAL, a focus spanning x 10–50 and a block spanning x 40–90 overlap by
                // min(50,90) − max(10,40) = 10, so the block becomes a candidate. Blocks that only
                // touch at an edge give 0.
                if ((crossing = direction.crossing.apply(focusTextBlock, textBlockAnnotation)) > 0) {
                    putCrossing(crossing, textBlockAnnotation);
                }

            }

            // A block that fails the predicate or has no overlap ends the current run of
            // candidates and emits the best one.
            if (crossing <= 0) {
                flushCrossing();
            }

            id = nextId.apply(id);
        }
        // Emits a candidate still pending when the walk ran off the array. This is skipped at
        // limit, so the cap holds.
        if (foundBlocks.size() < limit) {
            flushCrossing();
        }
        // Cleared so that leftover candidates do not carry into the next search on this finder.
        crossingMap.clear();
        return foundBlocks;
    }

    private void putCrossing(int crossing, TextBlockAnnotation textBlock) {
        crossingMap.put(crossing, textBlock);
    }

    private void flushCrossing() {

        if (!crossingMap.isEmpty()) {
            foundBlocks.add(crossingMap.lastEntry().getValue());
            crossingMap.clear();
        }
    }

    private void flushCrossingIf(BiPredicate<TextBlockAnnotation, TextBlockAnnotation> directionPredicate, TextBlockAnnotation textBlockAnnotation) {
        if (!crossingMap.isEmpty()) {
            TextBlockAnnotation textBlock = crossingMap.lastEntry().getValue();
            if (directionPredicate.test(textBlock, textBlockAnnotation)) {
                foundBlocks.add(textBlock);
                crossingMap.clear();
            }
        }
    }


    /**
     * Finds the focus's page by page number in a linear scan, throws IllegalArgumentException if
     * no page matches, and builds the array only when the cache has none.
     */
    private TextBlockAnnotation[] getSortedBlocks(Direction direction) {
        int pageNumber = focusTextBlock.getPageNumber();

        PageAnnotation page = null;
        for (PageAnnotation ref : JCasUtil.select(jCas, PageAnnotation.class)) {
            if (ref.getPageNumber() == pageNumber) {
                page = ref;
                break;
            }
        }
        if (page == null) {
            throw new IllegalArgumentException("Page not found for text block.");
        }

        CacheKey cacheKey = new CacheKey(page, direction);
        try {
            PageAnnotation finalPage = page;
            return PAGE_BLOCKS.get(cacheKey, () -> {
                // Only blocks with no children are kept, and they are sorted by the direction's
                // comparator.
                return new ArrayList<>(JCasUtil.selectCovered(jCas, TextBlockAnnotation.class, finalPage))
                        .stream()
                        .filter(tb -> tb.getChildren() == null || tb.getChildren().size() == 0)
                        .sorted(direction.comparator)
                        .collect(Collectors.toList())
                        .toArray(new TextBlockAnnotation[0]);
            });
        } catch (ExecutionException e) {
            // A failure while building the array is wrapped in SdkException.
            throw new SdkException(e);
        }
    }

    private TextBlockAnnotation[] getSortedBlocks(PageAnnotation page, Direction direction) {
        return new ArrayList<>(JCasUtil.selectCovered(jCas, TextBlockAnnotation.class, page))
                .stream()
                .filter(tb -> tb.getChildren() == null || tb.getChildren().size() == 0)
                .sorted(direction.comparator)
                .collect(Collectors.toList())
                .toArray(new TextBlockAnnotation[0]);
    }

    private PageAnnotation findPage(int pageNumber) {
        for (PageAnnotation ref : JCasUtil.select(jCas, PageAnnotation.class)) {
            if (ref.getPageNumber() == pageNumber) {
                return ref;
            }
        }
        return null;
    }

    /**
     * Each direction pairs the sort order used for the walk with an overlap measure on the other
     * axis.
     */
    private enum Direction {
        VERTICAL(
                (b1, b2) -> b1.getPixelTop() - b2.getPixelTop(),
                (b1, b2) -> {
                    if (b1.getPixelRight() >= b2.getPixelLeft() && b1.getPixelLeft() <= b2.getPixelRight()) {
                        return Math.min(b1.getPixelRight(), b2.getPixelRight()) - Math.max(b1.getPixelLeft(), b2.getPixelLeft());
                    } else {
                        return 0;
                    }
                }
        ),
        HORIZONTAL(
                (b1, b2) -> b1.getPixelLeft() - b2.getPixelLeft(),
                (b1, b2) -> {
                    // Uses the same rule on the vertical axis: tops and bottoms 0–20 and 15–40
                    // overlap by 20 − 15 = 5.
                    if (b1.getPixelBottom() >= b2.getPixelTop() && b1.getPixelTop() <= b2.getPixelBottom()) {
                        return Math.min(b1.getPixelBottom(), b2.getPixelBottom()) - Math.max(b1.getPixelTop(), b2.getPixelTop());
                    } else {
                        return 0;
                    }
                }
        );

        Direction(Comparator<TextBlockAnnotation> comparator, BiFunction<TextBlockAnnotation, TextBlockAnnotation, Integer> crossing) {
            this.comparator = comparator;
            this.crossing = crossing;
        }

        private Comparator<TextBlockAnnotation> comparator;
        private BiFunction<TextBlockAnnotation, TextBlockAnnotation, Integer> crossing;
    }

    /**
     * Compares pages by reference and hashes them by identity, so only the same PageAnnotation
     * object reuses an entry.
     */
    private static class CacheKey {
        private PageAnnotation page;
        private Direction order;

        private CacheKey(PageAnnotation page, Direction order) {
            this.page = page;
            this.order = order;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CacheKey cacheKey = (CacheKey) o;
            return page == cacheKey.page && order == cacheKey.order;
        }

        @Override
        public int hashCode() {
            int result = System.identityHashCode(page);
            result = 31 * result + order.hashCode();
            return result;
        }
    }


    /**
     * Rejects anything that is not a TextBlockAnnotation, null included, with
     * IllegalArgumentException.
     */
    public static TextBlockFinder forAnnotation(JCas jCas, Annotation annotation) {
        if (!(annotation instanceof TextBlockAnnotation)) {
            throw new IllegalArgumentException();
        }

        TextBlockAnnotation textBlockAnnotation = (TextBlockAnnotation) annotation;
        return new TextBlockFinder(jCas, textBlockAnnotation);

    }
}
