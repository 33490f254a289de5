/*
 * Transforms that turn a dictionary keyword into an extra entry, each constant supplying its own
 * apply.
 */
package com.dorsadex.vds.sdk.nlp.component.dictionary;

import org.apache.commons.lang3.text.WordUtils;

/**
 * How a keyword read from a dictionary column is turned into an extra dictionary entry.
 */
public enum KeywordActionType {
    /**
     * The keyword as written.
     */
    DEFAULT {
        @Override
        public String apply(String keyword) {
            return keyword;
        }
    },
    /**
     * Each word capitalized, the rest lower case: "NEW YORK" gives "New York".
     */
    CAPITALIZE {
        @Override
        public String apply(String keyword) {
            // Lower-casing first matters because capitalize only changes the first letter of each
            // whitespace-separated word; without it, "NEW YORK" would stay "NEW YORK".
            return WordUtils.capitalize(keyword.toLowerCase());
        }
    },
    UPPER_CASE {
        @Override
        public String apply(String keyword) {
            // Case conversion without a locale argument uses the JVM default locale.
            return keyword.toUpperCase();
        }
    },
    LOWER_CASE {
        @Override
        public String apply(String keyword) {
            return keyword.toLowerCase();
        }
    };

    /**
     * The keyword is already trimmed and non-blank when CsvDictionaryKeywordProvider calls this.
     */
    public abstract String apply(String keyword);
}
