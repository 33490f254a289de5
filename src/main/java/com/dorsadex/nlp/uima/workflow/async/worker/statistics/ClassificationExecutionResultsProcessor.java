/*
 * Attaches a classification result to each document. It reads a JSON file from the results
 * directory, named after the document id's file name plus ".json", and adds one label covering the
 * whole text with the stored category and score.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.statistics;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Populates AutoMLDocument with execution results.
 *
 */
public class ClassificationExecutionResultsProcessor implements AutoMLProcessor {

    private static final String JSON_FILE_EXTENSION = ".json";

    private static final String FIELD_CATEGORY = "category";
    private static final String FIELD_SCORE = "score";

    private final Path executionResultsPath;

    public ClassificationExecutionResultsProcessor(String executionResultsDir) {
        this.executionResultsPath = Paths.get(executionResultsDir);
    }

    @Override
    public void process(Document document) {
        // FilenameUtils.getName drops any directory part, so an id such as "in/a/doc1.txt" reads
        // "doc1.txt.json".
        Map<String, Object> executionResult = getExecutionResult(FilenameUtils.getName((document.getId())));
        // A span from 0 to the text length covers the whole document, for example [0, 120) for a
        // 120-character text. The casts throw if "category" or "score" parse to other types, and
        // missing keys leave name or score null.
        Label.Descriptor labelDescription = Label.descriptor()
                .setBegin(0)
                .setEnd(document.getText().length())
                .setName((String) executionResult.get(FIELD_CATEGORY))
                .setScore((Double) executionResult.get(FIELD_SCORE));
        document.add(labelDescription);
    }


    private Map<String, Object> getExecutionResult(String baseFileName) {
        Path resultPath = executionResultsPath.resolve(baseFileName + JSON_FILE_EXTENSION);
        try {
            String resultContent = FileUtils.readFileToString(resultPath.toFile(), StandardCharsets.UTF_8);
            return GsonUtils.GSON.fromJson(resultContent, GsonUtils.TYPE_MAP_STRING_OBJECT);
        } catch (IOException e) {
            // process declares no checked exception, so a missing or unreadable result file
            // surfaces as UncheckedIOException rather than SdkException, and the base loop does
            // not skip it.
            throw new UncheckedIOException("Error on execution results reading.", e);
        }
    }
}
