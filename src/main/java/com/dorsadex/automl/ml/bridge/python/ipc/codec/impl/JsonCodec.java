/*
 * Encodes objects to JSON and decodes JSON into a given class or generic Type, using one shared
 * Gson instance.
 */
package com.dorsadex.automl.ml.bridge.python.ipc.codec.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.Codec;

import java.lang.reflect.Type;

/**
 * Json based codec.
 */
public class JsonCodec implements Codec<String, Object> {

    /**
     * Null fields are written as explicit JSON nulls instead of being dropped. Maps with
     * non-string keys are serialized as arrays of key-value pairs instead of using each key's
     * toString.
     */
    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .enableComplexMapKeySerialization()
            .create();

    @Override
    public String encode(Object jsonObject) {
        return GSON.toJson(jsonObject);
    }

    @Override
    public <T> T decode(String encodedValue, Class<T> decodedType) {
        return GSON.fromJson(encodedValue, decodedType);
    }

    @Override
    public <T> T decode(String encodedValue, Type decodedType) {
        return GSON.fromJson(encodedValue, decodedType);
    }

}
