package com.dorsadex.automl.statistics.learner.reader.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.automl.statistics.learner.reader.StatisticsFileReader;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code stats-per-field.json} reader
 * <p>
 * Used to read a set of {@link EvaluationFieldResult}s
 * and provide them for {@link InterpolationBaseModel} for further approximation
 * </p>
 */
public class JsonFieldResultStatisticsFileReader implements StatisticsFileReader<List<EvaluationFieldResult>> {
    /**
     * The anonymous TypeToken subclass keeps the element type that erasure would drop, so Gson
     * builds EvaluationFieldResult objects rather than maps.
     */
    private Type listFieldResultType = new TypeToken<ArrayList<EvaluationFieldResult>>() {
    }.getType();

    /**
     * {@inheritDoc}
     *
     * @param inputPath {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public List<EvaluationFieldResult> read(Path inputPath) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(inputPath)) {
            // Gson returns null for an empty file, so callers can get null rather than an empty
            // list.
            return new Gson().fromJson(reader, listFieldResultType);
        }
    }
}
