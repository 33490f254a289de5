package com.dorsadex.utils.test;

/**
 * <p>
 * Base category for all tests that require internet connection.
 * </p>
 */
public interface IntegrationTestCategory {
}
