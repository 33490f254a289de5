/*
 * Passes strings through unchanged in both directions; both decode overloads ignore the requested
 * type and return the input as is.
 */
package com.dorsadex.automl.ml.bridge.python.ipc.codec.impl;

import com.dorsadex.automl.ml.bridge.python.ipc.codec.Codec;

import java.lang.reflect.Type;

/**
 * PlainCodec is {@code Codec} that leaves everything as-is
 */
public class PlainCodec implements Codec<String, String> {

    @Override
    public String encode(String data) {
        return data;
    }

    @Override
    public String decode(String data, Class decodedType) {
        return data;
    }

    @Override
    public String decode(String data, Type type) {
        return data;
    }
}
