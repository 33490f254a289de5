/*
 * Pairs each supported Locale with its number regex from LocaleConstants. NumberLocaleFinder walks
 * the constants in declaration order and, on equal counts, keeps the earlier one. Reordering the
 * constants therefore changes which locale wins a tie.
 */
package com.dorsadex.automl.search.finder.locale;

import static com.dorsadex.automl.search.finder.locale.LocaleConstants.ENGLISH_LOCALE_NUMBER_PATTERN;
import static com.dorsadex.automl.search.finder.locale.LocaleConstants.FRENCH_LOCALE_NUMBER_PATTERN;
import static com.dorsadex.automl.search.finder.locale.LocaleConstants.GERMAN_LOCALE_NUMBER_PATTERN;
import static com.dorsadex.automl.search.finder.locale.LocaleConstants.ITALIAN_LOCALE_NUMBER_PATTERN;

import java.util.Locale;

public enum LocalePattern {

    ENGLISH(Locale.ENGLISH, ENGLISH_LOCALE_NUMBER_PATTERN),
    FRENCH(Locale.FRENCH, FRENCH_LOCALE_NUMBER_PATTERN),
    GERMAN(Locale.GERMAN, GERMAN_LOCALE_NUMBER_PATTERN),
    ITALIAN(Locale.ITALIAN, ITALIAN_LOCALE_NUMBER_PATTERN);

    private Locale locale;
    private String numberPattern;

    LocalePattern(Locale locale, String numberPattern) {
        this.locale = locale;
        this.numberPattern = numberPattern;
    }

    public String getNumberPattern() {
        return numberPattern;
    }

    public Locale getLocale() {
        return locale;
    }
}
