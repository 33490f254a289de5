/*
 * Guava predicates that test a possibly null Boolean; both return false for null, because
 * BooleanUtils matches only an actual true or false value.
 */
package com.zallero.mturk.util;

import com.google.common.base.Predicate;

import org.apache.commons.lang3.BooleanUtils;

public class Booleans {
    public static final Predicate<Boolean> IS_FALSE = new Predicate<Boolean>() {
        @Override
        public boolean apply(final Boolean value) {
            return BooleanUtils.isFalse(value);
        }
    };

    public static final Predicate<Boolean> IS_TRUE = new Predicate<Boolean>() {
        @Override
        public boolean apply(final Boolean value) {
            return BooleanUtils.isTrue(value);
        }
    };
}
