package com.dorsadex.utils.test;

/**
 * <p>
 * Base category for all tests that require connection to S3.
 * </p>
 */
public interface S3IntegrationTestCategory extends IntegrationTestCategory {
}
