/*
 * Marks a class with the Element types it depends on; reflection can read it at runtime, and
 * subclasses inherit it unless they declare their own.
 */
package com.dorsadex.vds.sdk.api.nlp.annotation;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares element types the annotated type depends on.
 */
@Api
@Experimental
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DependsOn {
    /**
     * Defaults to an empty array, which declares no dependencies.
     */
    Class<? extends Element>[] value() default {};
}
