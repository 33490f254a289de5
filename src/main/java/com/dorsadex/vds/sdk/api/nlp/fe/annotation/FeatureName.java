package com.dorsadex.vds.sdk.api.nlp.fe.annotation;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate your feature extractor with this annotation to set custom name for extracted feature.
 */
@Api
@Experimental
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FeatureName {

    /**
     * Name of the feature.
     */
    String value();
}
