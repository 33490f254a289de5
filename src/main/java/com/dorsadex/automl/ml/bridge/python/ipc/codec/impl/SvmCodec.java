/*
 * Converts a Record to and from one line in svm format: a label followed by space-separated
 * name:value features.
 */
package com.dorsadex.automl.ml.bridge.python.ipc.codec.impl;

import com.dorsadex.automl.ml.bridge.python.ipc.codec.Codec;
import com.dorsadex.automl.util.CommonUtils;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The svm format based codec.
 */
public class SvmCodec implements Codec<String, Record> {

    private static final String DEFAULT_LABEL = "-1";

    @Override
    public String encode(Record record) {
        final List<Feature> features = record.getFeatures();

        final StringBuilder sb = new StringBuilder();

        // A null, empty or whitespace-only label becomes -1, so a blank label with features a=1
        // and b=2 encodes as "-1 a:1 b:2".
        final String label = StringUtils.isBlank(record.getLabel()) ? DEFAULT_LABEL : record.getLabel();
        sb.append(label);

        // Features are written in list order without sorting; an empty list yields just the label.
        for (Feature feature : features) {
            sb.append(" ")
                    .append(feature.getName())
                    .append(":")
                    .append(feature.getValue());
        }

        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Record> T decode(String encodedValue, Class<T> decodedType) {
        // Both decode overloads ignore the requested type and delegate to
        // CommonUtils.parseSvmRecord with false, casting the result unchecked.
        return (T) CommonUtils.parseSvmRecord(encodedValue, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Record> T decode(String encodedValue, Type decodedType) {
        return (T) CommonUtils.parseSvmRecord(encodedValue, false);
    }
}
