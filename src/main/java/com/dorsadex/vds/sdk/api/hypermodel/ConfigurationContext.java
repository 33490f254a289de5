package com.dorsadex.vds.sdk.api.hypermodel;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Provides access to the properties of a given ConfigurationContext
 */
@Api
@Experimental
public interface ConfigurationContext {

  /**
   * Returns parameter
   * @param name
   * @return parameter or null
   */
  Object getParameter(String name);

  /**
   * Returns casted parameter
   * @param name parameter name
   * @param type parameter class
   * @param <T> parameter class
   * @return casted parameter or null
   */
  <T> T getParameter(String name, T type);

  /**
   * Returns parameter as string.
   * @param name parameter name
   * @return parameter as string
   */
  String getParameterAsString(String name);

  /**
   * Returns parameter as double.
   * @param name parameter name
   * @return parameter as double or null
   */
  Double getParameterAsDouble(String name);

  /**
   * Returns parameter as long.
   * @param name parameter name
   * @return parameter as long or null
   */
  Long getParameterAsLong(String name);

  /**
   * Returns parameter as integer.
   * @param name parameter name
   * @return parameter as integer or null
   */
  Integer getParameterAsInteger(String name);

  /**
   * Returns parameter as boolean.
   * @param name parameter name
   * @return parameter as boolean or null
   */
  Boolean getParameterAsBoolean(String name);

  /**
   * Returns resource
   * @param name
   * @return resource or null
   */
  Resource getResource(String name);

}
