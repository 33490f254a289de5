/*
 * Parses a JSON array into a list of field results with Gson, creating a new Gson instance on each
 * call.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.vds.statistics.math.pr.FieldResultReader;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JsonFieldResultReader implements FieldResultReader {
    /**
     * The anonymous TypeToken subclass keeps the generic element type, which type erasure would
     * otherwise lose.
     */
    private Type listType = new TypeToken<ArrayList<FieldResult>>(){}.getType();

    @Override
    public List<FieldResult> read(String resultsAsString) {
        return new Gson().fromJson(resultsAsString, listType) ;
    }
}
