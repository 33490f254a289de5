/*
 * Encodes any object as a JSON string with Gson, and decodes a JSON string into the requested
 * class.
 */
package com.dorsadex.automl.ml.bridge.python.ipc.codec.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.Codec;

public class JsonCodec implements Codec<String, Object> {
    /**
     * Null fields are written as null instead of being dropped, and maps with non-string keys are
     * written as arrays of key-value pairs.
     */
    private static final Gson GSON = new GsonBuilder()
        .serializeNulls()
        .enableComplexMapKeySerialization()
        .create();

    @Override
    public String encode(Object object) {
        return GSON.toJson(object);
    }

    @Override
    public <T> T decode(String jsonLine, Class<T> clazz) {
        return GSON.fromJson(jsonLine, clazz);
    }
}
