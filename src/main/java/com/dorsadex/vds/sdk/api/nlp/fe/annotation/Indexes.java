/*
 * Holds repeated Index annotations at runtime on a type; Java gathers several Index annotations on
 * one extractor into this container.
 */
package com.dorsadex.vds.sdk.api.nlp.fe.annotation;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container for repeated {@link Index} annotations.
 */
@Api
@Experimental
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Indexes {

    /**
     * Defaults to an empty array, so the container may be declared with no entries.
     */
    Index[] value() default {};
}
