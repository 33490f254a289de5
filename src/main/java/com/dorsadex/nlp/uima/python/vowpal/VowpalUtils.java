package com.dorsadex.nlp.uima.python.vowpal;

import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Precision;

public final class VowpalUtils {

    private static final double EPS = 1e-10;
    public static final String PIPE = "[|]";
    public static final String SPACE = " ";
    public static final String FEATURE_VALUE_SEPARATOR = ":";


    private static final String[] ESCAPE_SEARCH = {"\n", "|", ":", "\t", SPACE, "\f", "\r", "\u000B"};
    private static final String[] ESCAPE_REPLACE = {"<NEWLINE>", "<VBAR>", "<COLON>", "<SPACE>", "<SPACE>", "<SPACE>","<SPACE>", "<SPACE>"};

    private static final String[] UNESCAPE_SEARCH = {"<NEWLINE>", "<VBAR>", "<COLON>", "<SPACE>"};
    private static final String[] UNESCAPE_REPLACE = {"\n", "|", ":", SPACE};

    private VowpalUtils() {}

    public static boolean isEqualsToZero(double value) {
        return Precision.equals(value, 0d, EPS);
    }

    public static boolean isEqualsToOne(double value) {
        return Precision.equals(value, 1d, EPS);
    }

    public static String escape(String s) {
        if (StringUtils.containsAny(s, ESCAPE_SEARCH)) {
            return StringUtils.replaceEach(s, ESCAPE_SEARCH, ESCAPE_REPLACE);
        }
        return s;
    }

    public static String unescape(String s) {
        if (StringUtils.containsAny(s, UNESCAPE_SEARCH)) {
            return StringUtils.replaceEach(s, UNESCAPE_SEARCH, UNESCAPE_REPLACE);
        }
        return s;
    }

    public static Record convertLineToRecord(final String line) {
        final String[] outcomeFeaturesStr = line.split(PIPE);
        final String[] featuresStrArray = outcomeFeaturesStr[1].split(SPACE);

        final List<Feature> features = new ArrayList<>(featuresStrArray.length);

        int k = 0;
        for (final String featureStr : featuresStrArray) {
            if (!org.springframework.util.StringUtils.isEmpty(featureStr)) {
                final String[] nameAndValueArray = featureStr.split(FEATURE_VALUE_SEPARATOR);
                final Feature feature;
                if (nameAndValueArray.length == 1) {
                    feature = new Feature(String.valueOf(++k), Double.parseDouble(nameAndValueArray[0]));
                } else {
                    feature = new Feature(nameAndValueArray[0], Double.parseDouble(nameAndValueArray[1]));
                }
                features.add(feature);
            }
        }
        return Record.builder().label(outcomeFeaturesStr[0]).features(features).build();
    }
}
