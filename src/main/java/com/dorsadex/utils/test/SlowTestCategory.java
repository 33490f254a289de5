package com.dorsadex.utils.test;

/**
 * <p>
 * Base category for all tests that are slow.
 * </p>
 */
public interface SlowTestCategory {
}
