package com.dorsadex.utils.search;

/**
 * Provides constants for search.
 *
 */
public class SearchConstants {
    /**
     * Searched word in user interface.
     */
    public static final String SEARCH_WORD = "searchWord";
    /**
     * Search item that stands for all items.
     */
    public static final String SEARCH_ITEM_ALL = "All";
    /**
     * Search field name.
     */
    public static final String SEARCH_FIELD = "searchField";
    /**
     * Key strings like those above. Changing a value changes the key that every user of the
     * constant sees.
     */
    public static final String SEARCH_SKIPPED_CLASSES = "searchSkippedClasses";
    public static final String SEARCH_INDEXED_ENTITY = "searchIndexedEntity";
    public static final String SEARCH_ENTITY = "searchEntity";

    private SearchConstants() {
    }
}
