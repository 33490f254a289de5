/*
 * Shared constants: a Gson type for UnifiedInstance and file-name parts, where TRAINING_NAME
 * combines to "unified.training".
 */
package com.dorsadex.nlp.uima.api;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;

import java.lang.reflect.Type;

public final class UnifiedConstants {

  private UnifiedConstants() {
  }

  /**
   * The anonymous TypeToken subclass yields a Type that Gson can use to deserialize
   * UnifiedInstance.
   */
  public static final Type TYPE_UNIFIED_INSTANCE = new TypeToken<UnifiedInstance>() {
  }.getType();
  public static final String MODEL_SUFFIX = ".model";
  public static final String TRAINING_SUFFIX = ".training";
  public static final String UNIFIED = "unified";
  public static final String TRAINING_NAME = UNIFIED + TRAINING_SUFFIX;

}
