/*
 * Builds a dotted path string from an optional prefix and a suffix, and returns it from toString.
 */
package com.dorsadex.utils.annotation;

import org.apache.commons.lang3.StringUtils;

/**
 * EntityMeta classes should extend this class.
 */
public class BaseLink {

  protected String link;

  public BaseLink(String suffix) {
    this("", suffix);
  }

  public BaseLink(String prefix, String suffix) {
    // An empty or null prefix leaves just the suffix, e.g. prefix "o" and suffix "id" give "o.id",
    // while "" and "id" give "id".
    this.link = StringUtils.isEmpty(prefix) ? suffix : prefix + "." + suffix;
  }

  @Override
  public String toString() {
    return link;
  }
}
