package com.dorsadex.vds.nlp.similarity;

import com.dorsadex.vds.api.annotation.Api;

import java.io.Serializable;

/**
 * String similarity calculation interface.
 */
@Api
public interface StringSimilarity extends Serializable {
    /**
     * Returns similarity between provided strings's.
     * <p>String order should not matter.</p>
     *
     * @param left  string
     * @param right string
     * @return a similarity value between {@code 0} and {@code 1} inclusive
     */
    double similarity(String left, String right);

    /**
     * Returns distance between provided strings: {@code 1 - similarity}.
     *
     * @param left  string
     * @param right string
     * @return a distance value between {@code 0} and {@code 1} inclusive
     */
    default double distance(String left, String right) {
        return 1 - similarity(left, right);
    }
}
