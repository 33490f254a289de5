package com.dorsadex.vds.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a public API element that may still change.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Experimental {
}
