/*
 * Shared constants for the unified feature format: the Gson runtime type used to deserialize a
 * UnifiedInstance, the model and training file suffixes, and the training file name, which is
 * "unified" followed by ".training".
 */
package com.dorsadex.nlp.uima.api;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;

import java.lang.reflect.Type;

public interface UnifiedConstants {
    Type TYPE_UNIFIED_INSTANCE = new TypeToken<UnifiedInstance>() {
    }.getType();

    String MODEL_SUFFIX = ".model";
    String TRAINING_SUFFIX = ".training";
    String UNIFIED = "unified";
    String TRAINING_NAME = UNIFIED + TRAINING_SUFFIX;
}
