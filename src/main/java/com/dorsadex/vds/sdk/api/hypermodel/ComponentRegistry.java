package com.dorsadex.vds.sdk.api.hypermodel;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.util.Collection;

/**
 * Registry for executor components.
 */
@Api
@Experimental
public interface ComponentRegistry {

  /**
   * Get Component in runtime.
   * @param name
   * @return Component
   */
  Component getComponent(String name);

  /**
   * Get collection of components in runtime.
   * @param componentType
   * @return collection of components
   */
  Collection<Component> getComponents(Class<?> componentType);
}
