/*
 * Runtime annotation for a type, carrying its code, title, description and version strings plus a
 * ModelType. The compiler requires the four strings, while type falls back to UNKNOWN when
 * omitted.
 */
package com.dorsadex.vds.sdk.api.hypermodel.annotation;

import com.dorsadex.vds.sdk.api.hypermodel.ModelType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes model.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModelDescription {

    String code();

    String title();

    String description();

    String version();

    ModelType type() default ModelType.UNKNOWN;

}
