package com.dorsadex.vds.sdk.api.hypermodel.annotation;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation describes a single group which should be mapped to specific model instance
 */
@Api
@Experimental
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Group {
    /**
     * Model to map as an alias
     */
    String model();

    /**
     * HyperModelToken: result of this model would be merged with the rest of members
     */
    Class<?> hypermodel();
}
