package com.dorsadex.vds.statistics.math.pr.impl;

public class CombinationsLimitCalculator {
    static final int SINGLE_FIELD_LIMIT = 1_000;
    static final int DEFAULT_MAX_COMBINATIONS_LIMIT = 1_000_000;
    /**
     * This is 2 * 10^10 operations, held in a long because it exceeds the int range.
     */
    private static final long OPERATIONS_LIMIT = 2 * (long) Math.pow(10, 10);

    private int maxLimit;

    public CombinationsLimitCalculator() {
        this(DEFAULT_MAX_COMBINATIONS_LIMIT);
    }

    /**
     * Creates CombinationsLimitCalculator.
     *
     * @param maxLimit upper bound for the calculated limit
     */
    public CombinationsLimitCalculator(int maxLimit) {
        this.maxLimit = maxLimit;
    }

    /**
     * calculates limit as N / (D*F) i.e. combinations / documents / fields; where N = operations limit, D - document size, F - field size,
     * capped by the max limit
     * if document size or field size equals to 0 then returns 0
     * if field size equals to 1 then returns 1000
     *
     * @param documentSize number of documents
     * @param fieldSize    number of fields
     * @return combinations limit
     */
    public int calculate(int documentSize, int fieldSize) {
        if (documentSize == 0 || fieldSize == 0) {
            return 0;
        } else if (fieldSize == 1) {
            // Returned as is, even when maxLimit is smaller.
            return SINGLE_FIELD_LIMIT;
        }
        // N - operations limit
        // D - document size
        // F - field size
        // N / (D*F)
        long combinations = OPERATIONS_LIMIT / fieldSize / documentSize;
        return (int) Math.min(combinations, maxLimit);
    }
}
