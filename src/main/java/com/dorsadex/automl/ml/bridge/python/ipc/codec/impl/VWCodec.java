/*
 * Converts a Record to and from a Vowpal Wabbit style text line: the label, a space, a pipe, then
 * " name:value" for each feature. For example, label "1" with features a=0.5 and b=2 gives "1 |
 * a:0.5 b:2", and an empty or null label gives a line starting " |". Both decode methods ignore
 * the type argument and delegate to CommonUtils.
 */
package com.dorsadex.automl.ml.bridge.python.ipc.codec.impl;

import com.dorsadex.automl.ml.bridge.python.ipc.codec.Codec;
import com.dorsadex.automl.util.CommonUtils;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.lang.reflect.Type;
import java.util.List;

import org.springframework.util.StringUtils;

public class VWCodec implements Codec<String, Record> {
  @Override
  public String encode(Record line) {
    String label = line.getLabel();
    if (StringUtils.isEmpty(label)) {
      label = "";
    }
    StringBuilder sb = new StringBuilder();
    sb.append(label);
    sb.append(" ");
    sb.append("|");
    for (Feature feature : line.getFeatures()) {
      sb.append(" ").append(feature.getName()).append(":").append(feature.getValue());
    }
    return sb.toString();
  }

  @Override
  public <T extends Record> T decode(String line, Class<T> type) {
    return (T) CommonUtils.convertVWLineToRecord(line);
  }

  @Override
  public <T extends Record> T decode(String line, Type type) {
    return (T) CommonUtils.convertVWLineToRecord(line);
  }
}
