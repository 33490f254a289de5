package com.dorsadex.vds.sdk.api.hypermodel.annotation;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A filter consists of
 * <ul>
 * <li>type - the class to filter by,</li>
 * <li>expression - a SpEL expression that selects specified type to be imported.</li>
 * </ul>
 * Filters are used to associate optional applied conditions. The expression can be applied to properties,
 * configuration parameters or imported resources. For example, you can check for system property capabilities of the instance:
 * <pre>
 * {@code
 *  "#systemProperties['web.search.provider.capability'].contains('HYPER_STANDALONE_JOB_AWARE')"
 * }
 * </pre>
 * or check for parameter values:
 * <pre>
 * {@code
 *  "#parameters['mode'] == 'online'"
 * }
 * </pre>
 * or check existence of imported component of some type:
 * <pre>
 * {@code
 *  "#components[T(java.lang.String)] != null"
 * }
 * </pre>
 */
@Api
@Experimental
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Filter {
  /**
   * Type to filter by when scanning. If no value is specified, no additional type will be used in type filter.
   */
  Class<?>[] type() default {};

  /**
   * SpEL expression for selecting type to be imported.
   */
  String expression() default "";

}
