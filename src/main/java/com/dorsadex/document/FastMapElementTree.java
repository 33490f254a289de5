/*
 * Stores elements in a TreeMap from begin offset to a list sorted by end descending, so each span
 * query scans only the begins that can match. Children come from a closed begin range; parents
 * come from all begins up to the query begin, with an early break in each list. Every add, remove
 * or removeAll clears both caches, and so does useCache(false), so a cached map always reflects
 * the current contents.
 */
package com.dorsadex.document;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Element tree over a map sorted by begin offset; each begin holds its elements, longest first.
 * Whole-document covered/covering maps can be cached per element type until the tree changes.
 */
public class FastMapElementTree<T extends Element> implements ElementTree<T> {

    /**
     * Within one begin list this puts the longest element first. findParent depends on it to stop
     * a list at the first element that ends too early.
     */
    private static final Comparator<Element> LONGEST_FIRST = Comparator.comparingInt(Element::getEnd).reversed();

    private final NavigableMap<Integer, List<T>> elementsByBegin = new TreeMap<>();
    /**
     * Kept in step with the lists so that findAll can size its result up front.
     */
    private int size;
    private boolean useCache;
    /**
     * The values are the very maps returned to callers, keyed by the parent or child type passed
     * in.
     */
    private final Map<Class<? extends Element>, Map<? extends Element, Collection<T>>> childrenCache = new ConcurrentHashMap<>();
    private final Map<Class<? extends Element>, Map<? extends Element, Collection<T>>> parentsCache = new ConcurrentHashMap<>();

    @Override
    public void add(T element) {
        List<T> elements = elementsByBegin.computeIfAbsent(element.getBegin(), b -> new ArrayList<>());
        elements.add(element);
        // Resorting on each add keeps the longest-first order. List.sort is stable, so elements
        // with equal ends keep their insertion order.
        elements.sort(LONGEST_FIRST);
        size++;
        clearCache();
    }

    @Override
    public void remove(Element element) {
        List<T> elements = elementsByBegin.get(element.getBegin());
        // Removal uses equals on the list. An element the tree does not hold changes nothing and
        // leaves the caches as they are.
        if (elements != null && elements.remove(element)) {
            size--;
            if (elements.isEmpty()) {
                // Empty begin lists are dropped so that range scans never visit them.
                elementsByBegin.remove(element.getBegin());
            }
            clearCache();
        }
    }

    @Override
    public void removeAll() {
        elementsByBegin.clear();
        size = 0;
        clearCache();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R extends Element> Collection<R> findAll() {
        List<R> result = new ArrayList<>(size);
        // The result is a new list in begin order, longest first within a begin. The cast is
        // unchecked, so a wrong R fails only when the caller uses an element.
        elementsByBegin.values().forEach(elements -> elements.forEach(element -> result.add((R) element)));
        return result;
    }

    @Override
    public List<T> findChild(Element element) {
        return findChild(element.getBegin(), element.getEnd(), element);
    }

    @Override
    public List<T> findChild(int begin, int end) {
        return findChild(begin, end, null);
    }

    private List<T> findChild(int begin, int end, Element self) {
        // TreeMap.subMap throws IllegalArgumentException when the lower key is above the upper
        // one, so an inverted span returns empty instead.
        if (begin > end) {
            return Collections.emptyList();
        }
        List<T> result = new ArrayList<>();
        // Example: for parent [5,12] with elements [5,8], [8,12], [12,12] and [10,14], begins 5 to
        // 12 are scanned. The first three end by 12 and are kept; [10,14] is not. Self is dropped
        // by identity, so another element with the same span stays.
        for (List<T> elements : elementsByBegin.subMap(begin, true, end, true).values()) {
            for (T candidate : elements) {
                if (candidate.getEnd() <= end && candidate != self) {
                    result.add(candidate);
                }
            }
        }
        return result;
    }

    @Override
    public List<T> findParent(Element element) {
        return findParent(element.getBegin(), element.getEnd(), element);
    }

    @Override
    public List<T> findParent(int begin, int end) {
        return findParent(begin, end, null);
    }

    private List<T> findParent(int begin, int end, Element self) {
        List<T> result = new ArrayList<>();
        // Example: for query [5,8] with lists at 3 [[3,10],[3,7]] and at 5 [[5,8]], [3,10] is kept
        // and the loop breaks at [3,7]. [5,8] is kept unless it is the query element itself.
        for (List<T> elements : elementsByBegin.headMap(begin, true).values()) {
            for (T candidate : elements) {
                if (candidate.getEnd() < end) {
                    break;
                }
                if (candidate != self) {
                    result.add(candidate);
                }
            }
        }
        return result;
    }

    @Override
    public List<T> findNext(int begin, int end, int count) {
        List<T> result = new ArrayList<>();
        // Begins from end upward come in begin order, longest first within a begin. A count of 0
        // or less returns empty at the first check.
        for (List<T> elements : elementsByBegin.tailMap(end, true).values()) {
            for (T candidate : elements) {
                if (result.size() >= count) {
                    return result;
                }
                // The span test drops only an element whose span equals the query, which can
                // happen here only for a zero-length query.
                if (candidate.getBegin() >= end && !(candidate.getBegin() == begin && candidate.getEnd() == end)) {
                    result.add(candidate);
                }
            }
        }
        return result;
    }

    @Override
    public List<T> findPrevious(int begin, int end, int count) {
        List<T> candidates = new ArrayList<>();
        // All earlier begins are scanned, because an element ending before begin can start
        // anywhere before it.
        for (List<T> elements : elementsByBegin.headMap(begin, true).values()) {
            for (T candidate : elements) {
                if (candidate.getEnd() <= begin && !(candidate.getBegin() == begin && candidate.getEnd() == end)) {
                    candidates.add(candidate);
                }
            }
        }
        // Sorted by end descending, then begin descending, so the latest-ending element is the
        // nearest. For begin 20 with [2,5], [10,18], [12,18] and [15,20], count 2 keeps [15,20]
        // and [12,18] and returns [12,18], [15,20]. Stream.limit rejects a negative count.
        candidates.sort(Comparator.comparingInt(Element::getEnd).thenComparingInt(Element::getBegin).reversed());
        List<T> nearest = candidates.stream().limit(count).collect(Collectors.toList());
        // returned in document order, the nearest one last
        Collections.reverse(nearest);
        return nearest;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <P extends Element> Map<P, Collection<T>> findAllChildren(Class<? extends Element> parentType, Collection<P> parents) {
        // On a cache hit the given parents are not looked at, so while caching is on each type
        // must always be queried with the same parents. A null type is never cached.
        if (useCache && parentType != null && childrenCache.containsKey(parentType)) {
            return (Map<P, Collection<T>>) childrenCache.get(parentType);
        }
        // A LinkedHashMap keeps the parents' order.
        Map<P, Collection<T>> result = new LinkedHashMap<>();
        parents.forEach(parent -> result.put(parent, findChild(parent)));
        if (useCache && parentType != null) {
            childrenCache.put(parentType, result);
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <C extends Element> Map<C, Collection<T>> findAllParents(Class<? extends Element> childType, Collection<C> children) {
        if (useCache && childType != null && parentsCache.containsKey(childType)) {
            return (Map<C, Collection<T>>) parentsCache.get(childType);
        }
        // Unlike findAllChildren, this HashMap gives no order over the children.
        Map<C, Collection<T>> result = new HashMap<>();
        children.forEach(child -> result.put(child, findParent(child)));
        if (useCache && childType != null) {
            parentsCache.put(childType, result);
        }
        return result;
    }

    @Override
    public void useCache(boolean useCache) {
        // Switching caching off drops everything cached, and while it is off nothing is stored.
        this.useCache = useCache;
        if (!useCache) {
            clearCache();
        }
    }

    private void clearCache() {
        childrenCache.clear();
        parentsCache.clear();
    }
}
