package com.dorsadex.utils.test;

/**
 * <p>
 * Base category for all tests that require connection to Amazone storage.
 * </p>
 */
public interface AmazoneClientTestCategory extends IntegrationTestCategory {
}
