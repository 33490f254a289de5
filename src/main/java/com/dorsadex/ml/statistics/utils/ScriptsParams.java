/*
 * Holds named script parameters in a HashMap, so names come back in no fixed order and adding an
 * existing name replaces its value.
 */
package com.dorsadex.ml.statistics.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScriptsParams {
    private Map<String, Object> params;

    public ScriptsParams() {
        params = new HashMap<>();
    }

    public void addParam(String parameterName, Object parameterValue) {
        params.put(parameterName, parameterValue);
    }

    public List<String> getParamsNames() {
        // Names go into a new list, unlike getParams, which hands out the live map itself.
        List<String> names = new ArrayList<>();
        for (String key : params.keySet()) {
            names.add(new String(key));
        }
        return names;
    }

    public Object getParamValue(String parameterName) {
        return params.get(parameterName);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Returns the removed value, or null if the name was absent.
     */
    public Object removeParam(String parameterName) {
        return params.remove(parameterName);
    }
}
