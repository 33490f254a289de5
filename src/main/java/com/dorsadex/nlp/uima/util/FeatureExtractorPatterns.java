/*
 * Holds compiled patterns shared by all callers; a Pattern is immutable and thread-safe, so one
 * static instance serves every check. Only PRICE_PATTERN (end only) and PERCENTAGE_ONLY_PATTERN
 * (both ends) are anchored. With find(), TIME_PATTERN, STOCK_KEY_PATTERN and VIN_NUMBER_PATTERN
 * match anywhere in the text, and VIN_NUMBER_PATTERN also matches a 17-character run inside a
 * longer one.
 */
package com.dorsadex.nlp.uima.util;

import java.util.regex.Pattern;

/**
 * Patterns of the cell type checks, for ElementTypeRegexFE. ElementTypeRegexFE calls find() on
 * the trimmed element text, so each pattern is anchored where the check needs a whole-text match.
 * They follow the older cell type extractors: CellTypePriceFE (Utilities.isPrice),
 * CellTypeTimeFE, CellTypeStockKeyFE and CellTypeVinNumberFE.
 */
public final class FeatureExtractorPatterns {

    /**
     * A currency sign or code before or after a number at the end of the text, e.g. "Total $1,200"
     * or "15.50 EUR".
     */
    public static final Pattern PRICE_PATTERN = Pattern.compile(
            "(?:(?:[$€£₤￥¥円]|USD|EUR|GBP|CAD|CRC|JPY)\\s*\\d[\\d,]*(?:[.,]\\d+)?|\\d[\\d,]*(?:[.,]\\d+)?\\s*(?:USD|EUR|GBP|CAD|CRC))$");

    /**
     * A range of two h:mm times with am or pm, e.g. "9:00 am - 5:30 PM".
     */
    public static final Pattern TIME_PATTERN = Pattern.compile(
            "\\d+:\\d+\\s*(am|AM|pm|PM)\\s*(-|to)\\s*\\d+:\\d+\\s*(am|AM|pm|PM)");

    /**
     * "Stock #" with optional spaces, case sensitive, e.g. "Stock #12".
     */
    public static final Pattern STOCK_KEY_PATTERN = Pattern.compile("Stock\\s*#");

    /**
     * The whole text is one percentage, e.g. "12.5%" or "-3 %".
     */
    public static final Pattern PERCENTAGE_ONLY_PATTERN = Pattern.compile("^[-+]?\\d[\\d,]*(?:\\.\\d+)?\\s*%$");

    /**
     * A run of 17 digits or uppercase letters.
     */
    public static final Pattern VIN_NUMBER_PATTERN = Pattern.compile("[0-9A-Z]{17}");

    /**
     * No instances: the class only groups the static patterns.
     */
    private FeatureExtractorPatterns() {
    }
}
