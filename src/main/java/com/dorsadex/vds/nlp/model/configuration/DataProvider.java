package com.dorsadex.vds.nlp.model.configuration;

/**
 * Supplies a data object that DataLookup finds by component name; DataLookup calls get() once and
 * caches the result.
 */
public interface DataProvider<O> {

    /**
     * @return the data object.
     */
    O get();

}
