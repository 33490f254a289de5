/*
 * Attaches extracted fields to each document. It reads the result JSON file named after the
 * document id's file name plus ".json", and adds one field per tag carrying its name, begin/end
 * span, text value and score.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.statistics;

import com.dorsadex.vds.nlp.component.IeModelResult;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.util.IeModelResultUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Populates AutoMLDocument with execution results.
 *
 */
public class IeExecutionResultsProcessor implements AutoMLProcessor {

    private static final String JSON_FILE_EXTENSION = ".json";

    private final Path executionResultsPath;

    public IeExecutionResultsProcessor(String executionResultsDir) {
        this.executionResultsPath = Paths.get(executionResultsDir);
    }

    @Override
    public void process(Document document) {
        // Only the file-name part of the id is used, for example "in/doc1.txt" becomes
        // "doc1.txt.json".
        IeModelResult executionResult = getExecutionResult(FilenameUtils.getName((document.getId())));
        // A result with no tags adds nothing; each tag becomes exactly one field, and duplicate
        // tags are added as separate fields.
        executionResult.getTags().stream()
                .map(tag -> Field.descriptor()
                        .setName(tag.getTag())
                        .setBegin(tag.getBegin())
                        .setEnd(tag.getEnd())
                        .setValue(tag.getText())
                        .setScore(Double.valueOf(tag.getScore())))
                .forEach(document::add);
    }

    private IeModelResult getExecutionResult(String baseFileName) {
        Path resultPath = executionResultsPath.resolve(baseFileName + JSON_FILE_EXTENSION);
        try {
            String resultContent = FileUtils.readFileToString(resultPath.toFile(), StandardCharsets.UTF_8);
            return IeModelResultUtils.fromJson(resultContent);
        } catch (IOException e) {
            // Read failures become UncheckedIOException, which the base loop does not catch as
            // SdkException, so one missing file stops the run.
            throw new UncheckedIOException("Error on execution results reading.", e);
        }
    }
}
