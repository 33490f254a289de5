/*
 * Lists four pipeline kinds and maps the exact constant name text back to its constant.
 */
package com.dorsadex.nlp.uima.api.component;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum PipelineType {
    TRAINING, EVALUATION, PRODUCTION, EXECUTION;

    private static final Map<String, PipelineType> lookupType;

    static {
        lookupType = Stream
                .of(PipelineType.values())
                .collect(Collectors.toMap(PipelineType::toString, Function.identity()));
    }

    /**
     * Matching is exact and case-sensitive: "TRAINING" gives TRAINING, while "training" gives
     * null.
     */
    public static PipelineType of(String value) {
        return lookupType.get(value);
    }

}
