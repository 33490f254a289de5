/*
 * Holds shared Guava string predicates. NOT_BLANK_PREDICATE rejects null, empty and
 * whitespace-only strings.
 */
package com.zallero.mturk.string.utils;

import com.google.common.base.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Predicates on strings.
 */
public final class StringPredicates {

    /** True for a string holding something other than whitespace. */
    public static final Predicate<String> NOT_BLANK_PREDICATE = StringUtils::isNotBlank;

    private StringPredicates() {
    }
}
