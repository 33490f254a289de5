package com.dorsadex.nlp.uima.fe.context.operation;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.Index;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.IndexType;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.Indexes;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.Page;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Operation that finds lines on the left or on the right side of original index element using covered/covering relationships
 */
@Indexes({
        // These declare the covering lookups from a Line and the covered LayoutBlock and Line
        // lookups that findNeighborLines performs.
        @Index(covered = Line.class, covering = LayoutBlock.class, type = IndexType.COVERING),
        @Index(covered = Line.class, covering = Page.class, type = IndexType.COVERING),
        @Index(covered = Line.class, covering = Content.class, type = IndexType.COVERING),
        @Index(covered = Line.class, covering = LayoutBlock.class, type = IndexType.COVERED),
        @Index(covered = LayoutBlock.class, covering = Content.class, type = IndexType.COVERED),
        @Index(covered = LayoutBlock.class, covering = Page.class, type = IndexType.COVERED)
})
public class LineNeighborByPositionOperation extends BaseOperation<Line, Line> {

    private int count;
    private LineOperation operation;

    private LineNeighborByPositionOperation() {
    }

    LineNeighborByPositionOperation(int count, LineOperation operation) {
        this.count = count;
        this.operation = operation;
        // For example, LEFT with count 3 gives "LNL_3".
        this.featureNamePrefix = String.join("_", operation.getOperationName(), String.valueOf(count));
    }

    @Override
    public Class<Line> getOutputType() {
        return Line.class;
    }

    public ListMultimap<Line, String> apply(Document doc, ListMultimap<Line, String> input) {
        final ArrayListMultimap<Line, String> result = ArrayListMultimap.create();

        for (Map.Entry<Line, Collection<String>> entry : input.asMap().entrySet()) {
            Line element = entry.getKey();
            final List<Line> elements = findNeighborLines(doc, element);
            // Prefixes are built even for lines without neighbours. Those lines then add no
            // entries.
            List<String> prefixes = generateNewPrefixes(entry.getValue());
            for (int i = 0; i < elements.size(); i++) {
                Line alongElement = elements.get(i);
                String indexedSuffix = "_" + String.valueOf(i);
                prefixes.forEach(pref -> result.put(alongElement, pref + indexedSuffix));
            }
        }

        return result;
    }

    private List<Line> findNeighborLines(Document doc, Line l) {
        // The last covering block is used. A line outside any block has no neighbours.
        LayoutBlock layoutBlock = Iterables.getLast(doc.findCovering(LayoutBlock.class, l), null);
        if (layoutBlock == null) {
            return Collections.emptyList();
        }
        // Candidates are searched within the first covering Page, falling back to the first
        // covering Content.
        Element root = Iterables.getFirst(doc.findCovering(Page.class, l), null);
        if (root == null) {
            root = Iterables.getFirst(doc.findCovering(Content.class, l), null);
        }
        // Matching blocks are sorted by ascending left position, so index 0 is the leftmost for
        // both LEFT and RIGHT. At most count blocks are kept. A block covering no Line yields a
        // null entry.
        return doc.findCovered(LayoutBlock.class, root).stream()
                .filter(entry -> matchesNeighbor(layoutBlock, entry))
                .sorted(Comparator.comparing(LayoutBlock::getLeftPosition))
                .limit(count)
                .map(layout -> Iterables.getFirst(doc.findCovered(Line.class, layout), null))
                .collect(Collectors.toList());
    }

    private boolean isNeighbor(LayoutBlock theLayoutBlock, LayoutBlock theNeighbor) {
        if (theLayoutBlock.equals(theNeighbor)) {
            return false;
        }
        if (operation.isMiss(theLayoutBlock, theNeighbor)) {
            return false;
        }
        if (!(theNeighbor.getTopPosition() <= theLayoutBlock.getBottomPosition() && theNeighbor.getBottomPosition() >= theLayoutBlock.getBottomPosition())
                && !(theNeighbor.getTopPosition() <= theLayoutBlock.getTopPosition() && theNeighbor.getBottomPosition() >= theLayoutBlock.getTopPosition())){
            return false;
        }
        return true;
    }

    // Horizontally, for LEFT the neighbour must start at or before the block's left edge. For
    // RIGHT it must start at or after the block's right edge.
    private boolean matchesNeighbor(LayoutBlock theLayoutBlock, LayoutBlock theNeighbor) {
        // theNeighbor should not start before (RIGHT) or beyond (LEFT) the compared position of
        // theLayoutBlock
        if (theLayoutBlock.equals(theNeighbor) || operation.isMiss(theLayoutBlock, theNeighbor)) {
            return false;
        }
        // and should span its top or bottom value
        return (theNeighbor.getTopPosition() <= theLayoutBlock.getBottomPosition()
                && theNeighbor.getBottomPosition() >= theLayoutBlock.getBottomPosition())
                || (theNeighbor.getTopPosition() <= theLayoutBlock.getTopPosition()
                && theNeighbor.getBottomPosition() >= theLayoutBlock.getTopPosition());
    }

    public enum LineOperation {

        LEFT("LNL"), RIGHT("LNR");

        private String operationName;

        LineOperation(String operationName) {
            this.operationName = operationName;
        }

        /**
         * @return String presentation of the operation used internally
         */
        public final String getOperationName() {
            return operationName;
        }

        /**
         * @return Position of the layoutBlock to compare. For LEFT a neighbor LayoutBlock with a greater left position is a miss, for RIGHT one with a smaller left position
         */
        public final int getPositionToCompare(LayoutBlock layoutBlock) {
            if (this == LEFT) {
                return layoutBlock.getLeftPosition();
            } else {
                return layoutBlock.getRightPosition();
            }

        }

        /**
         * @return true when the neighbor starts beyond (LEFT) or before (RIGHT) the compared position of the layoutBlock
         */
        public final boolean isMiss(LayoutBlock layoutBlock, LayoutBlock neighbor) {
            int position = getPositionToCompare(layoutBlock);
            return this == LEFT ? neighbor.getLeftPosition() > position : neighbor.getLeftPosition() < position;
        }

    }

}
