/*
 * Maps short string codes to codec kinds and each kind to a single shared codec instance.
 * get(String) resolves a code to a kind, and get(CodecType) returns that kind's codec cast to the
 * caller's type.
 */
package com.dorsadex.automl.ml.bridge.python.ipc.codec;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.impl.JsonCodec;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.impl.PlainCodec;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.impl.SvmCodec;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.impl.VWCodec;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum CodecType {
  PLAIN(""),
  JSON("json"),
  SVM("svm"),
  VW("vw");

  /**
   * Collectors.toMap throws on duplicate codes; PLAIN's empty code means get("") returns PLAIN,
   * and an unknown code returns null.
   */
  private static final Map<String, CodecType> lookupType = Stream.of(values())
      .collect(Collectors.toMap(CodecType::getCode, Function.identity()));

  /**
   * One instance per type is shared by every caller, so codecs must not keep per-call state.
   */
  private static final Map<CodecType, Codec> codecs = ImmutableMap.of(PLAIN, new PlainCodec(), JSON, new JsonCodec(),
      SVM, new SvmCodec(), VW, new VWCodec());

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
   * Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment, and a null
   * type fails the check with IllegalArgumentException.
   */
  public static <T> T get(CodecType type) {
    Preconditions.checkArgument(codecs.containsKey(type), String.format("Unknown codec: %s", type));
    return (T) codecs.get(type);
  }
}
