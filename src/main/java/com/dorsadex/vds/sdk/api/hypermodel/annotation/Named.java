package com.dorsadex.vds.sdk.api.hypermodel.annotation;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotation for setting custom name to a HM component.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Api
@Experimental
public @interface Named {

  /**
   * Returns custom name for a component.
   * @return custom name for a component
   */
  String value();

}
