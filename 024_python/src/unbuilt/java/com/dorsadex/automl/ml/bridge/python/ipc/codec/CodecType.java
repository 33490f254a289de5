/*
 * Maps each codec code carried in a message to its enum constant, and each constant to one shared
 * codec instance. PLAIN has the empty code, so a plain message shows an empty third field, as in
 * "u/stop//".
 */
package com.dorsadex.automl.ml.bridge.python.ipc.codec;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.impl.JsonCodec;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.impl.PlainCodec;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.impl.SvmCodec;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum CodecType {
    PLAIN(""),
    JSON("json"),
    SVM("svm");

    /**
     * Built when the class loads; Collectors.toMap would throw IllegalStateException if two
     * constants shared a code.
     */
    private static final Map<String, CodecType> lookupType = Stream.of(values())
        .collect(Collectors.toMap(CodecType::getCode, Function.identity()));

    private static final Map<CodecType, Codec> codecs = ImmutableMap.of(
        PLAIN, new PlainCodec(),
        JSON, new JsonCodec(),
        SVM, new SvmCodec()
    );

    private final String code;

    CodecType(String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }

    public static CodecType get(String code) {
        return lookupType.get(code);
    }

    /**
     * The cast is unchecked, so a caller that picks the wrong T gets a ClassCastException at its
     * own assignment. A null type fails the check.
     */
    public static <T> T get(CodecType codecType) {
        Preconditions.checkArgument(codecs.containsKey(codecType), String.format("Unknown codec: %s", codecType));
        return (T) codecs.get(codecType);
    }
}
