/*
 * Static factory for the context operations that a context feature extractor chains. Each method
 * only builds a new operation object from its arguments and keeps no state, so every call returns
 * a fresh instance. The generic methods leave the input type C open and fix the output type K
 * through the class passed in. The two line methods return the concrete
 * LineNeighborByPositionOperation with its direction already set.
 */
package com.dorsadex.nlp.uima.fe.context.operation;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

/**
 * Factory of the context operations a context feature extractor chains: covered, covering,
 * next and previous elements, and the nearest lines to the left or right by position.
 */
public final class Operations {

    /**
     * Private so the class is only used through its static methods.
     */
    private Operations() {
    }

    public static <C extends Element, K extends Element> Operation<C, K> covered(Class<K> type) {
        return new CoveredOperation<>(type);
    }

    public static <C extends Element, K extends Element> Operation<C, K> covering(Class<K> type) {
        return new CoveringOperation<>(type);
    }

    /**
     * The count elements following the input element.
     */
    public static <C extends Element, K extends Element> Operation<C, K> next(Class<K> type, int count) {
        // Same as next(type, 0, count): nothing is skipped, so the first following element is
        // included.
        return new NextOperation<>(type, 0, count);
    }

    /**
     * The count elements preceding the input element.
     */
    public static <C extends Element, K extends Element> Operation<C, K> previous(Class<K> type, int count) {
        // Same as previous(type, 0, count), so the nearest preceding element is included.
        return new PreviousOperation<>(type, 0, count);
    }

    /**
     * The count elements following the input element, after skipping the first start ones.
     */
    public static <C extends Element, K extends Element> Operation<C, K> next(Class<K> type, int start, int count) {
        // For start 2 and count 3, the first two following elements are skipped and the third to
        // fifth are taken.
        return new NextOperation<>(type, start, count);
    }

    /**
     * The count elements preceding the input element, after skipping the start nearest ones.
     */
    public static <C extends Element, K extends Element> Operation<C, K> previous(Class<K> type, int start, int count) {
        return new PreviousOperation<>(type, start, count);
    }

    public static LineNeighborByPositionOperation leftLineNeighborByPosition(int count) {
        // Direction is the only difference between the two line factories; count is passed through
        // unchanged.
        return new LineNeighborByPositionOperation(count, LineNeighborByPositionOperation.LineOperation.LEFT);
    }

    public static LineNeighborByPositionOperation rightLineNeighborByPosition(int count) {
        return new LineNeighborByPositionOperation(count, LineNeighborByPositionOperation.LineOperation.RIGHT);
    }
}
