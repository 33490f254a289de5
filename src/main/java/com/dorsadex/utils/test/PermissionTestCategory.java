package com.dorsadex.utils.test;

/**
 * <p>
 * Base category for all tests with permissions.
 * </p>
 */
public interface PermissionTestCategory {
}
