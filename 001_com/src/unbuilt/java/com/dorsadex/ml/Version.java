/*
 * Holds a fixed version string and returns it through a static getter.
 */
package com.dorsadex.ml;

public final class Version {
  private static final String VERSION = "10.0.0.11";

  public static String getVersion() {
    return VERSION;
  }
}
