/*
 * Holds one cached containment relation as Guava set multimaps, filling only the directions its
 * IndexType asks for. put records a pair in each kept direction. The getters return the live maps
 * through unchecked casts. reverseMap switches a one-way entry to the opposite direction and
 * leaves a BIDIRECTIONAL entry unchanged.
 */
package com.dorsadex.vds.nlp.uima.model.cache;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.IndexType;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

/**
 * One cached index between a covering element type {@code T} and a covered element type {@code S}.
 * A COVERED entry keeps covering -> covered, a COVERING entry keeps covered -> covering and a
 * BIDIRECTIONAL entry keeps both.
 */
public class IndexCacheEntry<T extends Element, S extends Element> {

    private IndexType indexType;
    private SetMultimap<T, S> coveringIndex = HashMultimap.create();
    private SetMultimap<S, T> coveredIndex = HashMultimap.create();

    public IndexCacheEntry(IndexType indexType) {
        this.indexType = indexType;
    }

    /**
     * Records that {@code covering} covers {@code covered}.
     */
    public void put(T covering, S covered) {
        // COVERED and BIDIRECTIONAL entries keep the covering-to-covered map. Repeating the same
        // pair has no effect, because the values are sets.
        if (indexType != IndexType.COVERING) {
            coveringIndex.put(covering, covered);
        }
        if (indexType != IndexType.COVERED) {
            coveredIndex.put(covered, covering);
        }
    }

    public IndexType getIndexType() {
        return indexType;
    }

    /**
     * @return covering element -> the elements it covers
     */
    public <K extends Element, V extends Element> SetMultimap<K, V> getCoveringIndex() {
        // Unchecked cast to whatever K and V the caller names, so a wrong choice fails only when
        // entries are read. The map returned is the live one, and reverseMap replaces it with a
        // new object.
        return (SetMultimap<K, V>) coveringIndex;
    }

    /**
     * @return covered element -> the elements that cover it
     */
    public <K extends Element, V extends Element> SetMultimap<K, V> getCoveredIndex() {
        return (SetMultimap<K, V>) coveredIndex;
    }

    /**
     * Turns a one-way entry into the other direction: the kept index is inverted into the missing
     * one and dropped.
     */
    public void reverseMap() {
        if (indexType == IndexType.COVERED) {
            // Inverts into a new map: covering {row1: [a, b]} becomes covered {a: [row1], b:
            // [row1]}. The old side is replaced by an empty map, so only the new direction stays
            // filled.
            coveredIndex = Multimaps.invertFrom(coveringIndex, HashMultimap.create());
            coveringIndex = HashMultimap.create();
            indexType = IndexType.COVERING;
        } else if (indexType == IndexType.COVERING) {
            coveringIndex = Multimaps.invertFrom(coveredIndex, HashMultimap.create());
            coveredIndex = HashMultimap.create();
            indexType = IndexType.COVERED;
        }
    }
}
