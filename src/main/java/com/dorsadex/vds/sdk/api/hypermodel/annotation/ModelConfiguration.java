package com.dorsadex.vds.sdk.api.hypermodel.annotation;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that a class declares hyper model bean components.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Api
@Experimental
public @interface ModelConfiguration {

    /**
     * The namespace used by default in the configuration.
     */
    String namespace() default "";
}
