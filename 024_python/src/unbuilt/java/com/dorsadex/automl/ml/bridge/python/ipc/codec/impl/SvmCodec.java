/*
 * Writes a record as one line: a label, then space-separated name:value features. Decoding parses
 * such a line back through a shared utility.
 */
package com.dorsadex.automl.ml.bridge.python.ipc.codec.impl;

import com.dorsadex.automl.ml.bridge.python.ipc.codec.Codec;
import com.dorsadex.automl.util.CommonUtils;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SvmCodec implements Codec<String, Record> {

    private static final String DEFAULT_LABEL = "-1";

    @Override
    public String encode(Record record) {
        List<Feature> features = record.getFeatures();
        StringBuilder sb = new StringBuilder();
        String label = record.getLabel();
        // A null or blank label becomes -1. For example, an unlabelled record with features a=0.5
        // and b=1 encodes as "-1 a:0.5 b:1".
        label = StringUtils.isBlank(label) ? DEFAULT_LABEL : label;
        sb.append(label);
        for (Feature f : features) {
            sb.append(" ").append(f.getName()).append(":").append(f.getValue());
        }
        return sb.toString();
    }

    @Override
    public <T extends Record> T decode(String line, Class<T> clazz) {
        return (T) CommonUtils.parseSvmRecord(line, false);
    }
}
