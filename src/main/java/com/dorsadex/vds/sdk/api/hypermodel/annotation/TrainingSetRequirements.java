package com.dorsadex.vds.sdk.api.hypermodel.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Provides data collection mechanism with information about size of training sets
 * required for this model. The size is defined in number of training documents or text chunks.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TrainingSetRequirements {

  /**
   * Minimal required size
   */
  int minDocs() default 100;

  /**
   * Minimal increase in size of validation set when collected new training set is compared to previous one
   */
  int deltaDocs() default 10;

}
