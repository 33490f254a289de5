/*
 * Counts how many non-blank lines start with each token, across every visible .fe file under the
 * features directory and its visible subdirectories. It writes the counts as a two-column CSV of
 * token and count. The counts map is built in memory over all files, followed by a single write at
 * the end.
 */
package com.dorsadex.nlp.uima.workflow.model.ie;

import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculateVWTokensTask extends BaseTask {

    public final static String PARAM_FEATURES_DIR = "featuresDir";
    public final static String PARAM_OUTPUT_FILE = "outputFile";

    private final static Logger logger = LoggerFactory.getLogger(CalculateVWTokensTask.class);

    @Parameter(PARAM_FEATURES_DIR)
    private String featuresDir;

    @Parameter(PARAM_OUTPUT_FILE)
    private String outputFile;

    @Override
    public void execute() {

        try {
            Collection<File> files =
                FileUtils.listFiles(new File(featuresDir), new SuffixFileFilter(".fe"), HiddenFileFilter.VISIBLE);

            Map<String, Integer> tokens = new HashMap<>();

            for (File file : files) {
                if (file.isFile()) {
                    List<String> lines = FileUtils.readLines(file, StandardCharsets.UTF_8);
                    lines.stream()
                        .filter(line -> !line.trim().isEmpty())
                        .forEach(line -> {
                            // The token is the first space-separated field before the first '|';
                            // for the line '1 0.5 a|x' it is '1'. A non-blank line without '|'
                            // throws, and the task fails with an SdkException.
                            String subLine = line.substring(0, line.indexOf('|'));
                            String token = subLine.split(" ")[0];
                            Integer tokenCount = tokens.getOrDefault(token, 0);
                            tokens.put(token, ++tokenCount);
                        });
                }
            }
            printTokenFrequency(tokens);

        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void printTokenFrequency(Map<String, Integer> tokens) throws IOException {
        File result = new File(outputFile);
        // touch makes sure the file exists; an IOException here propagates to execute, unlike
        // failures inside the try below.
        FileUtils.touch(result);

        // TRUNCATE_EXISTING drops the counts from an earlier run, and rows come out in HashMap
        // order.
        try (CSVPrinter printer =
                 new CSVPrinter(Files.newBufferedWriter(result.toPath(), StandardCharsets.UTF_8,
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                     StandardOpenOption.WRITE), CSVFormat.RFC4180)) {
            for (Map.Entry<String, Integer> entry : tokens.entrySet()) {
                printer.printRecord(entry.getKey(), entry.getValue().toString());
            }
        } catch (Exception exception) {
            logger.warn("", exception);
        }
    }

    /**
     * Builds the descriptor; unset fields are passed on as null parameters.
     */
    public static class Builder {
        private String featuresDir;
        private String outputFile;

        public Builder featuresDir(String featuresDir) {
            this.featuresDir = featuresDir;
            return this;
        }

        public Builder outputFile(String outputFile) {
            this.outputFile = outputFile;
            return this;
        }

        public TaskDescriptor<CalculateVWTokensTask> build() {
            TaskDescriptor<CalculateVWTokensTask> taskDescriptor = new TaskDescriptor<>(CalculateVWTokensTask.class);

            taskDescriptor.parameter(PARAM_FEATURES_DIR, featuresDir);
            taskDescriptor.parameter(PARAM_OUTPUT_FILE, outputFile);

            return taskDescriptor;
        }
    }
}
