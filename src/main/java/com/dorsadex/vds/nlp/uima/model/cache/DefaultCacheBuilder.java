/*
 * Accumulates cache index definitions as IndexData records. Each of the three fluent methods
 * resolves both element classes through UimaElementFactory, appends one record of the matching
 * IndexType and returns this so calls can chain. addIndexData appends records read from
 * annotations after filling in their placeholders, and getIndexes exposes the accumulated list in
 * insertion order.
 */
package com.dorsadex.vds.nlp.uima.model.cache;

import com.dorsadex.vds.nlp.uima.model.UimaElementFactory;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.IndexType;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Default implementation for {@link CacheBuilder}.
 */
public class DefaultCacheBuilder implements CacheBuilder {
    /**
     * Duplicates are kept; adding the same pair twice yields two entries.
     */
    private List<IndexData> indexes = new ArrayList<>();

    @Override
    public DefaultCacheBuilder bidirectional(Class<? extends Element> covered, Class<? extends Element> covering) {
        indexes.add(new IndexData(
                UimaElementFactory.getInstance().findGenericElementType(covered),
                UimaElementFactory.getInstance().findGenericElementType(covering),
                IndexType.BIDIRECTIONAL));
        return this;
    }

    @Override
    public DefaultCacheBuilder covered(Class<? extends Element> covered, Class<? extends Element> covering) {
        indexes.add(new IndexData(
                UimaElementFactory.getInstance().findGenericElementType(covered),
                UimaElementFactory.getInstance().findGenericElementType(covering),
                IndexType.COVERED));
        return this;
    }

    @Override
    public DefaultCacheBuilder covering(Class<? extends Element> covered, Class<? extends Element> covering) {
        indexes.add(new IndexData(
                UimaElementFactory.getInstance().findGenericElementType(covered),
                UimaElementFactory.getInstance().findGenericElementType(covering),
                IndexType.COVERING));
        return this;
    }


    /**
     * Mutates the passed records in place before adding them, so the caller's IndexData objects
     * also hold the resolved type. For example, an index whose covered side is Element.class ends
     * up with the type the factory resolves for genericElementType, while a concrete covering
     * class is left as given.
     */
    public void addIndexData(Collection<IndexData> indexData, Class<? extends Element> genericElementType) {
        final Class<? extends Element> elementType = UimaElementFactory.getInstance().findGenericElementType(genericElementType);
        for (IndexData data: indexData) {
            // Generic Element placeholders are replaced with the resolved element type
            if (data.getCovered() == Element.class) {
                data.setCovered(elementType);
            }
            if (data.getCovering() == Element.class) {
                data.setCovering(elementType);
            }
        }
        this.indexes.addAll(indexData);
    }

    /**
     * Returns the live list, so changes made by the caller affect this builder.
     */
    public  List<IndexData> getIndexes() {
        return indexes;
    }
}
