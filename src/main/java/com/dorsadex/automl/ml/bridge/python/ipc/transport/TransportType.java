/*
 * Names the ways to reach the child process, each looked up by its text code; STD is the only one
 * defined.
 */
package com.dorsadex.automl.ml.bridge.python.ipc.transport;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum TransportType {

    STD(0, "std");// standard input | output

    private static final Map<String, TransportType> lookupType = Stream.of(values())
        .collect(Collectors.toMap(TransportType::getCode, Function.identity()));

    private final String code;

    TransportType(int id, String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }

    /**
     * Returns null for an unknown code: get("std") gives STD, but get("tcp") gives null.
     */
    public static TransportType get(String code) {
        return lookupType.get(code);
    }
}
