package com.dorsadex.automl.ml.bridge.python.ipc.codec;

import java.lang.reflect.Type;

/**
 * The codec that can encode and decode from one source to another
 *
 * @param <S> the source data type
 * @param <D> the decoded type
 */
public interface Codec<S, D> {

    /**
     * Encodes data into source format
     *
     * @param data the data to encode
     * @return the encoded data
     */
    S encode(D data);

    /**
     * Decodes data from source format
     *
     * @param data the data to decode
     * @param type the type class of result
     * @param <M>  the type of result
     * @return the decoded result
     */
    <M extends D> M decode(S data, Class<M> type);

    /**
     * Decodes data from source format
     *
     * @param data the data to decode
     * @param type the type of result
     * @param <M>  the type of result
     * @return the decoded result
     */
    <M extends D> M decode(S data, Type type);

}
