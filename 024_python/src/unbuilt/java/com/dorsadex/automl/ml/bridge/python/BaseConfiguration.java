/*
 * Keeps configuration values in one nested map addressed by delimiter-separated paths, so
 * "server:type" is split into ["server", "type"] and handed with the map to CommonUtils for
 * storing or lookup.
 */
package com.dorsadex.automl.ml.bridge.python;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.automl.util.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseConfiguration {

    private static final String DELIMITER = ":";

    private Map<String, Object> config = new HashMap<>();

    public void setValue(String pathString, Object value) {
        String[] path = pathString.split(getDelimiter());
        CommonUtils.setToMap(config, value, path);
    }

    /**
     * Appends in place to the List already stored at the path, so that list must exist and be
     * mutable.
     */
    public <T> void addValue(String pathString, T value) {
        String[] path = pathString.split(getDelimiter());
        List<T> list = CommonUtils.getFromMap(config, path);
        list.add(value);
    }

    public <T> T getValue(String pathString) {
        String[] path = pathString.split(getDelimiter());
        return CommonUtils.getFromMap(config, path);
    }

    public Map<String, Object> asMap() {
        return ImmutableMap.copyOf(config);
    }

    protected String getDelimiter() {
        return DELIMITER;
    }
}
