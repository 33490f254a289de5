/*
 * Immutable pair of ints with no checks, so from may exceed to.
 */
package com.dorsadex.vds.model.utils;

/**
 * One slice of a model list, as ModelUtil.splitToSubsetByFixedLimit makes it: one-based, inclusive
 * bounds.
 */
public class ModelSubset {

    private final int from;
    private final int to;

    public ModelSubset(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }
}
