/*
 * Passes strings through unchanged in both directions; decode ignores the requested class.
 */
package com.dorsadex.automl.ml.bridge.python.ipc.codec.impl;

import com.dorsadex.automl.ml.bridge.python.ipc.codec.Codec;

public class PlainCodec implements Codec<String, String> {

    @Override
    public String encode(String line) {
        return line;
    }

    @Override
    public String decode(String line, Class clazz) {
        return line;
    }
}
