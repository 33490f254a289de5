/*
 * Encodes C values into form T and decodes T back into a chosen subtype of C.
 */
package com.dorsadex.automl.ml.bridge.python.ipc.codec;

public interface Codec<T, C> {

    T encode(C object);

    <D extends C> D decode(T line, Class<D> clazz);
}
