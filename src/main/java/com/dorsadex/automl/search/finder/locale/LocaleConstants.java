/*
 * Anchored regexes that a whole string must match to count as a number written in a given locale's
 * style.
 */
package com.dorsadex.automl.search.finder.locale;

public class LocaleConstants {

    public static final String FRENCH_LOCALE_NUMBER_PATTERN = "^\\d{1,3}(\\ ?\\d{3})*(,\\d+)?$";
    public static final String ITALIAN_LOCALE_NUMBER_PATTERN = "^\\d{1,3}(\\.\\d{3})*(,\\d+)?$";
    /**
     * Unlike the French pattern, this one needs at least one dot-separated group, so "1234" does
     * not match.
     */
    public static final String GERMAN_LOCALE_NUMBER_PATTERN = "^\\d{1,3}(\\ ?\\d{3})*(\\.\\d{3})(,\\d+)?$";
    public static final String ENGLISH_LOCALE_NUMBER_PATTERN = "^\\d{1,3}(,?\\d{3})*(\\.\\d+)?$";

    private LocaleConstants() {
    }

}
