package com.dorsadex.vds.sdk.api.hypermodel.annotation;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that a class declares one or more beans for Hypermodel.
 */
@Api
@Experimental
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface HypermodelConfiguration {
  /**
   * Has no default, so every use of this annotation must name a class.
   */
  Class<?> value();
}
