/*
 * Builds a gold-values file by reading every input document, parsing each as a JSON map, and
 * taking the string stored under the configured category key. It writes the distinct non-blank
 * values, one per line, to outputDir/gold_values.txt. execute gathers the input paths, processFile
 * extracts at most one value per document, and printValues writes the union. Any failure ends as
 * an SdkException. Builder produces a TaskDescriptor carrying the same three parameters that the
 * @Parameter fields receive.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.languageModel;

import com.dorsadex.nlp.uima.docparser.json.JsonDocument;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class GoldValuesTask extends BaseTask {
    public static final String PARAM_INPUT_DIR = "inputDir";
    public static final String PARAM_OUTPUT_DIR = "outputDir";
    public static final String PARAM_CUR_CATEGORY = "category";
    public static final String GOLD_VALUES_FILE_NAME = "gold_values.txt";

    @Parameter(PARAM_INPUT_DIR)
    private String inputDir;

    @Parameter(PARAM_OUTPUT_DIR)
    private String outputDir;

    @Parameter(PARAM_CUR_CATEGORY)
    private String category;

    @Override
    public void execute() {
        try {
            Path inputPath = Paths.get(inputDir);
            List<Path> files;

            // input is either a directory of documents or a file listing document paths
            if (Files.isDirectory(inputPath)) {
                // Files.list does not recurse, and a subdirectory listed here fails on read, which
                // aborts the whole task.
                try (Stream<Path> fileStream = Files.list(inputPath)) {
                    files = fileStream.collect(Collectors.toList());
                }
            } else {
                // Each line is taken as a path; relative lines resolve against the working
                // directory.
                try (Stream<String> fileStream = Files.lines(inputPath)) {
                    files = fileStream.map(Paths::get).collect(Collectors.toList());
                }
            }

            Set<String> values = files.stream()
                .map(file -> {
                    try {
                        return processFile(file);
                    } catch (IOException ex) {
                        // The lambda cannot throw the checked IOException, so it is wrapped here
                        // and then wrapped again by the outer catch.
                        throw new SdkException(ex);
                    }
                })
                .flatMap(Set::stream)
                .collect(Collectors.toSet());
            // Values come from a HashSet, so the line order in the file is unspecified, and an
            // empty set still creates an empty file.
            printValues(values);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private Set<String> processFile(Path file) throws IOException {
        Set<String> values = new HashSet<>();

        String content = getFileContent(file);
        // The extracted text, or the raw content, must itself be a JSON object; a parse error
        // propagates to execute.
        Map<String, Object> docAttributes = GsonUtils.GSON.fromJson(content, GsonUtils.TYPE_MAP_STRING_OBJECT);

        // A missing key gives null, which isNotBlank rejects; a number or nested object under the
        // key makes the cast throw ClassCastException.
        String value = (String) docAttributes.get(category);
        if (StringUtils.isNotBlank(value)) {
            values.add(value);
        }

        return values;
    }

    private void printValues(Set<String> values) throws IOException {
        Path lmPath = Paths.get(outputDir);
        Files.createDirectories(lmPath);
        Path filePath = lmPath.resolve(GOLD_VALUES_FILE_NAME);
        // writeLines overwrites any existing file and uses the platform default encoding and line
        // separator.
        FileUtils.writeLines(filePath.toFile(), values);
    }

    private String getFileContent(Path file) throws IOException {
        // Decoded with the platform default charset, not a fixed one.
        String content = new String(Files.readAllBytes(file));

        try {
            // if file is a JSON Document
            JsonDocument document = GsonUtils.GSON.fromJson(content, JsonDocument.class);
            // Text parts are joined with no separator, and any exception from parsing or joining
            // falls back to the raw content.
            return String.join("", document.getTextParts());
        } catch (Exception e) {
            // otherwise use original content as is
            return content;
        }
    }

    /**
     * Unset fields are passed to the descriptor as null.
     */
    public static class Builder {
        private String inputDir;
        private String outputDir;
        private String category;

        public Builder inputDir(String inputDir) {
            this.inputDir = inputDir;
            return this;
        }

        public Builder outputDir(String outputDir) {
            this.outputDir = outputDir;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public TaskDescriptor<GoldValuesTask> build() {
            TaskDescriptor<GoldValuesTask> taskDescriptor = new TaskDescriptor<>(GoldValuesTask.class);
            taskDescriptor.parameter(PARAM_INPUT_DIR, inputDir);
            taskDescriptor.parameter(PARAM_OUTPUT_DIR, outputDir);
            taskDescriptor.parameter(PARAM_CUR_CATEGORY, category);

            return taskDescriptor;
        }
    }
}
