package com.dorsadex.utils.test;

/**
 * <p>
 * Base category for all tests that require connection to datastore.
 * </p>
 */
public interface DataStoreTestCategory extends IntegrationTestCategory {
}
