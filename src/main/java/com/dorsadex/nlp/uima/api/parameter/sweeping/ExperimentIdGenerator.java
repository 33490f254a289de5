/*
 * Turns a map of parameter values into a fixed-length hex id that does not depend on the map's
 * iteration order.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Gives one parameter combination a stable id: the md5 hex of its entries sorted by name.
 */
public final class ExperimentIdGenerator {

    private ExperimentIdGenerator() {
    }

    public static String getExperimentId(Map<String, Object> parameters) {
        // Copying into a TreeMap sorts the keys, so equal maps give the same string; values enter
        // the hash only through their toString.
        return DigestUtils.md5Hex(new TreeMap<>(parameters).toString());
    }
}
