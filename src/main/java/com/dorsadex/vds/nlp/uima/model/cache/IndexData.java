/*
 * Mutable record of one cache index: the covered and covering element classes and the IndexType.
 * It is built either from an Index annotation or from explicit values, and its setters let
 * DefaultCacheBuilder swap Element.class placeholders for resolved types.
 */
package com.dorsadex.vds.nlp.uima.model.cache;

import com.dorsadex.vds.sdk.api.nlp.fe.annotation.Index;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.IndexType;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

/**
 * Class for storing data about cache indexes from {@link Index} / {@link Indexes} annotation.
 */
public final class IndexData {

    private Class<? extends Element> covered;
    private Class<? extends Element> covering;
    private IndexType type;

    /**
     * Copies the annotation's three attributes as they are; either side may still be Element.class
     * at this point.
     */
    public IndexData(Index index) {
        this.covered = index.covered();
        this.covering = index.covering();
        this.type = index.type();
    }

    public IndexData(Class<? extends Element> covered, Class<? extends Element> covering, IndexType type) {
        this.covered = covered;
        this.covering = covering;
        this.type = type;
    }

    public final IndexType getType() {
        return type;
    }

    public final void setType(IndexType type) {
        this.type = type;
    }

    public final Class<? extends Element> getCovered() {
        return covered;
    }

    public final void setCovered(Class<? extends Element> covered) {
        this.covered = covered;
    }

    public final void setCovering(Class<? extends Element> covering) {
        this.covering = covering;
    }

    public final Class<? extends Element> getCovering() {
        return covering;
    }
}
