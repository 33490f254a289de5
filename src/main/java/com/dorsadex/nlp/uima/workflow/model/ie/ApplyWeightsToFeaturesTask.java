/*
 * Rewrites every visible .fe file under the features directory, recursing into visible
 * subdirectories. On each matching line it replaces the number after the leading digit with a
 * weight looked up for that line's first field. Weights come from a two-column CSV of token and
 * weight, loaded lazily into the weights map on the first lookup and kept for the rest of the
 * task. Each file is written to a temp file first, and the original is deleted and replaced only
 * after the temp file is complete.
 */
package com.dorsadex.nlp.uima.workflow.model.ie;

import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplyWeightsToFeaturesTask extends BaseTask {

    private final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public final static String PARAM_FEATURES_DIR = "featuresDir";
    public final static String PARAM_WEIGHTS_FILE = "weightsFile";

    @Parameter(PARAM_FEATURES_DIR)
    private String featuresDir;

    @Parameter(PARAM_WEIGHTS_FILE)
    private String weightsFile;

    /**
     * Maps token to weight and is filled by initWeights; tokens missing from the CSV get 1.0.
     */
    private Map<String, Double> weights;


    public ApplyWeightsToFeaturesTask() {
        weights = new HashMap<>();
    }

    @Override
    public void execute() {

        try {
            Collection<File> files =
                FileUtils.listFiles(new File(featuresDir), new SuffixFileFilter(".fe"), HiddenFileFilter.VISIBLE);

            for (File file : files) {
                if (file.isFile()) {
                    // Output goes to a temp file so the source file stays untouched if writing
                    // fails part-way.
                    File tmpFile = File.createTempFile(file.getName(), ".tmp");

                    try (Stream<String> stream = Files.lines(file.toPath(), StandardCharsets.UTF_8);
                         BufferedWriter writer = Files.newBufferedWriter(tmpFile.toPath(), StandardCharsets.UTF_8,
                             StandardOpenOption.CREATE)) {
                        stream
                            .filter(line -> !line.trim().isEmpty())
                            .forEach(line -> {
                                // The token is the first space-separated field before the first
                                // '|'; a non-blank line without '|' makes substring throw, which
                                // ends the task.
                                String subLine = line.substring(0, line.indexOf('|'));
                                String token = subLine.split(" ")[0];
                                // Only a line that starts with one digit, a space and a run of
                                // digits and dots is changed, and that run is replaced by the
                                // weight. Other lines are written unchanged, though the weight is
                                // still looked up for them.
                                line = line.replaceAll("^(\\d) [\\d.]+(.*)", "$1 " + getWeight(token) +" $2");
                                try {
                                    writer.write(line);
                                    writer.newLine();
                                    writer.flush();
                                } catch (IOException e) {
                                    logger.error("Weights info cannot be added to feature={} in file={}", token, tmpFile);
                                    throw new SdkException(e);
                                }
                            });
                    }
                    // This runs only after the writer is closed; the original is deleted first
                    // because moveFile fails if the target already exists.
                    FileUtils.forceDelete(file);
                    FileUtils.moveFile(tmpFile, file);
                }
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private Double getWeight(String token) {
        // If the CSV is empty, the map stays empty and loading is tried again on every lookup. A CSV
        // that cannot be read ends the task.
        if (weights.isEmpty()) {
            initWeights();
        }
        return weights.getOrDefault(token, 1.0);
    }

    private void initWeights() {
        try (CSVParser parser = new CSVParser(new FileReader(weightsFile), CSVFormat.DEFAULT)) {
            parser.getRecords().stream()
                .forEach(r -> {
                    // A later row for the same token overwrites an earlier one; a non-numeric
                    // weight throws NumberFormatException, which the outer catch in execute turns
                    // into an SdkException.
                    Double previousWeight = weights.put(r.get(0), Double.valueOf(r.get(1)));
                });
        } catch (IOException e) {
            logger.warn("Weights file '{}' cannot be parsed", weightsFile);
            throw new SdkException(e);
        }
    }

    /**
     * Produces the descriptor with both parameters set; a field left unset is passed on as null.
     */
    public static class Builder {
        private String featuresDir;
        private String weightsFile;

        public Builder featuresDir(String featuresDir) {
            this.featuresDir = featuresDir;
            return this;
        }

        public Builder weightsFile(String weightsFile) {
            this.weightsFile = weightsFile;
            return this;
        }

        public TaskDescriptor<ApplyWeightsToFeaturesTask> build() {
            TaskDescriptor<ApplyWeightsToFeaturesTask> taskDescriptor = new TaskDescriptor<>(ApplyWeightsToFeaturesTask.class);

            taskDescriptor.parameter(PARAM_FEATURES_DIR, featuresDir);
            taskDescriptor.parameter(PARAM_WEIGHTS_FILE, weightsFile);

            return taskDescriptor;
        }
    }
}
