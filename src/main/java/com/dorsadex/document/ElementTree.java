/*
 * A span index for one element type. Elements are added and removed one at a time. Queries ask by
 * containment, by neighbours before or after a span, or in bulk for a whole collection of parents
 * or children, and an implementation may cache the bulk results.
 */
package com.dorsadex.document;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Holds the elements of one generic element type of a document, indexed by their spans.
 */
public interface ElementTree<T extends Element> {

    void add(T element);

    void remove(Element element);

    void removeAll();

    /**
     * All elements, typed as the caller expects (a subtype of this tree's type).
     */
    <R extends Element> Collection<R> findAll();

    /**
     * Elements lying inside the span of the given element (the element itself excluded).
     */
    List<T> findChild(Element element);

    /**
     * The span form of findChild: there is no element to exclude, so one with exactly this span is
     * returned.
     */
    List<T> findChild(int begin, int end);

    /**
     * Elements whose span contains the span of the given element (the element itself excluded).
     */
    List<T> findParent(Element element);

    /**
     * The span form of findParent, with no element to exclude.
     */
    List<T> findParent(int begin, int end);

    /**
     * Up to count elements starting at or after end, nearest first.
     */
    List<T> findNext(int begin, int end, int count);

    /**
     * Up to count elements ending at or before begin, in document order (the nearest one last).
     */
    List<T> findPrevious(int begin, int end, int count);

    /**
     * For every parent the elements of this tree lying inside it.
     */
    <P extends Element> Map<P, Collection<T>> findAllChildren(Class<? extends Element> parentType, Collection<P> parents);

    /**
     * For every child the elements of this tree covering it.
     */
    <C extends Element> Map<C, Collection<T>> findAllParents(Class<? extends Element> childType, Collection<C> children);

    /**
     * Switches whether findAllChildren and findAllParents may reuse earlier results for the same
     * type.
     */
    void useCache(boolean useCache);
}
