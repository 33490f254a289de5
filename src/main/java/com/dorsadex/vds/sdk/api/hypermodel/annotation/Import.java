package com.dorsadex.vds.sdk.api.hypermodel.annotation;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Imports configuration class or resources.
 */
@Api
@Experimental
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Import {

  /**
   * Imported configurations.
   */
  Configuration[] configurations() default {};

  /**
   * Imported resources.
   */
  Resource[] resources() default {};

  /**
   * Element type of configurations(); value is required, and exclude defaults to no filters.
   */
  @interface Configuration {

    /**
     * Imported configuration class.
     */
    Class<?> value();

    /**
     * Conditions for exclusion.
     */
    Filter[] exclude() default {};
  }

  @interface Resource {

    /**
     * Resource name
     */
    String value();

    /**
     * Condition for additional import of the resource.
     */
    Filter condition() default @Filter;
  }

}
