/*
 * Reads a JSON array file into a list of field results using Gson.
 */
package com.dorsadex.ml.statistics.learner.reader.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.ml.statistics.learner.reader.StatisticsFileReader;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class JsonFieldResultStatisticsFileReader implements StatisticsFileReader<List<FieldResult>> {
    /**
     * The TypeToken keeps the generic element type, so Gson builds FieldResult objects rather than
     * generic maps.
     */
    private Type listFieldResultType = new TypeToken<ArrayList<FieldResult>>() {
    }.getType();

    @Override
    public List<FieldResult> read(Path path) throws IOException {
        // The reader is closed once parsing returns or throws.
        try (final BufferedReader reader = Files.newBufferedReader(path)) {
            // For an empty file, fromJson returns null rather than an empty list.
            return new Gson().fromJson(reader, listFieldResultType);
        }
    }
}
