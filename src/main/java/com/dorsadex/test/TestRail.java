/*
 * Annotation kept at runtime, so reflection can read its array of int values.
 */
package com.dorsadex.test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TestRail {
  int[] value();
}
