/*
 * Serializes field results to a JSON string, using a default Gson instance created on each call.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

import com.google.gson.Gson;
import com.dorsadex.vds.statistics.math.pr.FieldResultWriter;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.util.List;

public class JsonFieldResultWriter implements FieldResultWriter {
    @Override
    public String write(List<FieldResult> fieldResults) {
        return new Gson().toJson(fieldResults);
    }
}
