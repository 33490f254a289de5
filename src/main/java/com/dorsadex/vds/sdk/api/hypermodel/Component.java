package com.dorsadex.vds.sdk.api.hypermodel;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Interface describing a component of Hypermodel's execution plan.
 */
@Api
@Experimental
public interface Component {

  /**
   * Returns the component name.
   * @return component name
   */
  String getName();
}
