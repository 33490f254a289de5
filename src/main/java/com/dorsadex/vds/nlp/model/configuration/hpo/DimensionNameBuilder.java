/*
 * Hands out sequential default dimension names per instance: DIMENSION0, then DIMENSION1, and so
 * on.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo;

public class DimensionNameBuilder {

    public static final String DEFAULT_NAME_PREFIX = "DIMENSION";

    private int nextIndex = 0;

    public String nextName() {
        return DEFAULT_NAME_PREFIX + (nextIndex++);
    }

}
