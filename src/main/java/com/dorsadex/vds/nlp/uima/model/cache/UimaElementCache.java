/*
 * Caches one IndexCacheEntry per pair of covered and covering element types in a size-bounded
 * Guava cache, building each entry from the document's CAS with JCasUtil.indexCovering.
 * initializeCache must run before any lookup, since the cache is null until then. It merges the
 * requested IndexData so that a pair asked for in both directions becomes BIDIRECTIONAL, then
 * builds every entry. getCovering and getCovered read one element's neighbours, while
 * getAllCovered and getAllCovering go through getOrCreateEntry and return a whole multimap.
 */
package com.dorsadex.vds.nlp.uima.model.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.SetMultimap;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.nlp.uima.model.UimaElementFactory;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.IndexType;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;

public class UimaElementCache {

    public static final long DEFAULT_CACHE_SIZE = 1_000L;

    /**
     * Keyed by the list built in cacheKey. The size bound lets Guava evict entries; after an
     * eviction, getCovering and getCovered return empty until getAllCovered or getAllCovering
     * rebuilds the entry.
     */
    protected Cache<Object, IndexCacheEntry> indexMaps;

    private final UimaElementFactory elementFactory;

    public UimaElementCache() {
        this.elementFactory = UimaElementFactory.getInstance();
    }

    public void initializeCache(final UimaDocument uimaDocument, Collection<IndexData> indexes) {
        initializeCache(uimaDocument, indexes, DEFAULT_CACHE_SIZE);
    }

    public void initializeCache(final UimaDocument uimaDocument, Collection<IndexData> indexes, long cacheSize) {
        indexMaps = CacheBuilder.newBuilder()
                .maximumSize(cacheSize)
                .build();

        Map<Object, IndexData> merged = mergeIndexData(indexes);
        // Keys from mergeIndexData are (covered, covering), while buildEntry takes the covering
        // type first, hence the swapped getters.
        merged.entrySet().forEach(entry -> indexMaps.put(entry.getKey(), buildEntry(uimaDocument, entry.getValue().getCovering(), entry.getValue().getCovered(), entry.getValue().getType())));
    }

    public void cleanCache() {
        indexMaps.invalidateAll();
    }

    public <T extends Element> Optional<List<T>> getCovering(final Class<T> coveringTypes, Element element) {
        // The element is the covered side of the key and the requested class the covering side.
        // Both are normalized, so a subtype finds the entry registered for its generic type.
        IndexCacheEntry entry = indexMaps.getIfPresent(cacheKey(elementFactory.findGenericElementType(element.getClass()), elementFactory.findGenericElementType(coveringTypes)));
        // An entry built only as COVERED counts as missing. The neighbour set is copied into a new
        // list; an element with no neighbours gives an empty list, because a Guava SetMultimap
        // never returns null from get.
        List<T> result = entry == null || entry.getIndexType() == IndexType.COVERED
                ? null
                : new ArrayList<>((Set<T>) entry.getCoveredIndex().get(element));
        return Optional.ofNullable(result);
    }

    public <T extends Element> Optional<List<T>> getCovered(final Class<T> coveredTypes, Element element) {
        // Mirror of getCovering: here the element is the covering side and the requested class the
        // covered side, and COVERING-only entries count as missing.
        IndexCacheEntry entry = indexMaps.getIfPresent(cacheKey(elementFactory.findGenericElementType(coveredTypes), elementFactory.findGenericElementType(element.getClass())));
        List<T> result = entry == null || entry.getIndexType() == IndexType.COVERING
                ? null
                : new ArrayList<>((Set<T>) entry.getCoveringIndex().get(element));
        return Optional.ofNullable(result);
    }

    public <T extends Element, S extends Element> SetMultimap<T, S> getAllCovered(final UimaDocument uimaDocument, final Class<? extends T> coveringTypes, final Class<? extends S> coveredTypes) {
        IndexCacheEntry entry = getOrCreateEntry(uimaDocument, coveredTypes, coveringTypes, IndexType.COVERED);
        return entry.getCoveringIndex();
    }

    public <T extends Element, S extends Element> SetMultimap<T, S> getAllCovering(final UimaDocument uimaDocument, final Class<? extends T> coveredTypes, final Class<? extends S> coveringTypes) {
        IndexCacheEntry<T, S> entry = getOrCreateEntry(uimaDocument, coveredTypes, coveringTypes, IndexType.COVERING);
        return entry.getCoveredIndex();
    }

    /**
     * A cached one-way entry built for the other direction is reversed in place rather than
     * rebuilt. A missing entry is built on demand and stored.
     */
    private <T extends Element, S extends Element> IndexCacheEntry getOrCreateEntry(UimaDocument uimaDocument, Class<? extends T> coveredType, Class<? extends S> coveringType, IndexType indexType) {
        Object key = cacheKey(coveredType, coveringType);
        IndexCacheEntry indexCacheEntry = indexMaps.getIfPresent(key);
        if (indexCacheEntry != null) {
            if (indexCacheEntry.getIndexType() != IndexType.BIDIRECTIONAL && indexCacheEntry.getIndexType() != indexType) {
                indexCacheEntry.reverseMap();
            }
        } else {
            indexCacheEntry = buildEntry(uimaDocument, coveringType, coveredType, indexType);
            indexMaps.put(key, indexCacheEntry);
        }
        return indexCacheEntry;
    }

    /**
     * JCasUtil.indexCovering maps each annotation of the covered type to the annotations of the
     * covering type that cover it. Each such pair is translated back to document elements and
     * stored as covering to covered.
     */
    private <T extends Element, S extends Element> IndexCacheEntry<T, S> buildEntry(UimaDocument uimaDocument, final Class<? extends T> coveringTypes, final Class<? extends S> coveredTypes, final IndexType indexType) {
        IndexCacheEntry<T, S> entry = new IndexCacheEntry<>(indexType);
        Map<Annotation, Collection<Annotation>> annotationMap = JCasUtil.indexCovering(uimaDocument.getCas(), elementFactory.getAnnotationType(coveredTypes), elementFactory.getAnnotationType(coveringTypes));
        annotationMap.entrySet().forEach(annotationEntry -> {
            S coveredElement = (S) uimaDocument.findElementByAnnotation(annotationEntry.getKey());
            // On both sides, annotations with no element, or with an element that is not an
            // instance of the requested class, are skipped, so the entry holds only pairs of the
            // asked-for types.
            if (coveredElement != null && coveredTypes.isInstance(coveredElement)) {
                annotationEntry.getValue().forEach(coveringAnnotation -> {
                    T coveringElement = (T) uimaDocument.findElementByAnnotation(coveringAnnotation);
                    if (coveringElement != null && coveringTypes.isInstance(coveringElement)) {
                        entry.put(coveringElement, coveredElement);
                    }
                });
            }
        });
        return entry;
    }

    /**
     * Collapses requests for the same type pair into one. The first IndexData seen is kept and
     * switched to BIDIRECTIONAL when a later one has a different type; for example, COVERED then
     * COVERING for (A, B) leaves one BIDIRECTIONAL entry. The caller's object is modified in
     * place.
     */
    private Map<Object, IndexData> mergeIndexData(Collection<IndexData> indexData) {
        Map<Object, IndexData> map = new HashMap<>();
        for (IndexData index : indexData) {
            Object key = cacheKey(index.getCovered(), index.getCovering());
            IndexData instance;
            if ((instance = map.get(key)) != null) {
                if (instance.getType() != index.getType()) {
                    instance.setType(IndexType.BIDIRECTIONAL);
                }
            } else {
                map.put(key, index);
            }
        }
        return map;
    }

    private static Object cacheKey(Class<?> coveredElementType, Class<?> coveringElementType) {
        // ImmutableList gives value equality, so equal class pairs make equal keys. Order matters,
        // so (A, B) and (B, A) are different entries.
        return ImmutableList.of(coveredElementType, coveringElementType);
    }

}
