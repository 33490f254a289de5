/*
 * Records which covering relationships between element types should be indexed, as a set of
 * IndexData entries. Each of bidirectional, covered and covering normalizes both classes through
 * findGenericElementType, adds one entry with the matching IndexType and returns the builder for
 * chaining. addIndexData merges entries gathered elsewhere, first replacing Element.class
 * placeholders with a concrete type, and getIndexes hands out the collected set.
 */
package com.dorsadex.vds.nlp.uima.model.cache;

import com.dorsadex.vds.nlp.uima.model.UimaElementFactory;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.IndexType;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.HashSet;
import java.util.Set;

public class DefaultCacheBuilder implements CacheBuilder {

    private Set<IndexData> indexes = new HashSet<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public DefaultCacheBuilder bidirectional(Class<? extends Element> fieldType, Class<? extends Element> elementType) {
        indexes.add(new IndexData(UimaElementFactory.getInstance().findGenericElementType(fieldType), UimaElementFactory.getInstance().findGenericElementType(elementType), IndexType.BIDIRECTIONAL));
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DefaultCacheBuilder covered(Class<? extends Element> fieldType, Class<? extends Element> elementType) {
        indexes.add(new IndexData(UimaElementFactory.getInstance().findGenericElementType(fieldType), UimaElementFactory.getInstance().findGenericElementType(elementType), IndexType.COVERED));
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DefaultCacheBuilder covering(Class<? extends Element> fieldType, Class<? extends Element> elementType) {
        indexes.add(new IndexData(UimaElementFactory.getInstance().findGenericElementType(fieldType), UimaElementFactory.getInstance().findGenericElementType(elementType), IndexType.COVERING));
        return this;
    }

    /**
     * Mutates the given IndexData objects in place. An entry whose covered or covering side is
     * Element.class gets the normalized type on that side, so an entry (covered Element.class,
     * covering X) added for type T becomes (T, X).
     */
    public void addIndexData(Set<IndexData> indexes, Class<? extends Element> type) {
        type = UimaElementFactory.getInstance().findGenericElementType(type);
        for (IndexData index : indexes) {
            if (index.getCovered() == Element.class) {
                index.setCovered(type);
            }
            if (index.getCovering() == Element.class) {
                index.setCovering(type);
            }
        }
        this.indexes.addAll(indexes);
    }

    /**
     * Returns the live set, so changes made by the caller alter this builder's state.
     */
    public Set<IndexData> getIndexes() {
        return indexes;
    }
}
