package com.dorsadex.vds.nlp.similarity.impl;

final class ConversionUtils {

    private ConversionUtils() {
    }

    /**
     * Used for converting string distance measurements into similarity measurement.
     *
     * @param distance non normalized string distance calculation
     * @return similarity between provided strings.
     */
    public static double convertToSimilarity(final double distance) {
        // Maps a non-negative distance into (0, 1]. Distance 0 gives 1, distance 3 gives 0.25, and
        // the result never reaches 0.
        return (1.d / (distance + 1.d));
    }

    /**
     * Converts normalised (between 0 and 1) distance meter to similarity measurement
     *
     * @param normalizedDistance normalized distance (between 0 and 1) between 2 strings
     * @return similarity between provided strings
     */
    public static double convertNormalizedToSimilarity(final double normalizedDistance) {
        // Expects input in [0, 1]. A distance of 0.3 gives a similarity of 0.7.
        return (1.d - normalizedDistance);
    }
}
