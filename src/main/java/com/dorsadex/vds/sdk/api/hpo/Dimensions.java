/*
 * Provides one-call shortcuts that each build a Dimension of one type from names or Component
 * objects. Every method runs the matching Builder factory, then components(), then build(). None
 * of them sets a name, so the returned dimensions have a null name. Passing an empty array, such
 * as required(new String[0]), throws IllegalArgumentException from build().
 */
package com.dorsadex.vds.sdk.api.hpo;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.hypermodel.Component;

@Api
@Experimental
public class Dimensions {

  public static Dimension required(String... components) {
    return Dimension.Builder.required()
        .components(components)
        .build();
  }

  /**
   * The Component overloads keep only each component's name, read once here, so a later rename of
   * the component is not reflected.
   */
  public static Dimension required(Component... components) {
    return Dimension.Builder.required()
        .components(components)
        .build();
  }

  public static Dimension selectOne(String... components) {
    return Dimension.Builder.selectOne()
        .components(components)
        .build();
  }

  public static Dimension selectOne(Component... components) {
    return Dimension.Builder.selectOne()
        .components(components)
        .build();
  }

  public static Dimension optional(String... components) {
    return Dimension.Builder.optional()
        .components(components)
        .build();
  }

  public static Dimension optional(Component... components) {
    return Dimension.Builder.optional()
        .components(components)
        .build();
  }

  public static Dimension optionalOne(String... components) {
    return Dimension.Builder.optionalOne()
        .components(components)
        .build();
  }

  public static Dimension optionalOne(Component... components) {
    return Dimension.Builder.optionalOne()
        .components(components)
        .build();
  }
}
