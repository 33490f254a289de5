/*
 * Replaces every backslash in a path string with a forward slash; null is returned unchanged.
 */
package com.dorsadex.vds.nlp.hypermodel.util;

public class PathUtils {

  public static String escapeBackslashes(String path) {
    if (path != null) {
      return path.replace("\\", "/");
    } else {
      return path;
    }
  }

}
