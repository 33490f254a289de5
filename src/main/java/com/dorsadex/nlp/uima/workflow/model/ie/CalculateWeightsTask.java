/*
 * Turns a CSV of token counts into a CSV of token weights, where each weight is the total of all
 * counts divided by that token's count, so rarer tokens get larger weights. execute reads the
 * counts, computes the weights and writes them. A missing tokens file only logs a warning and
 * writes no result file.
 */
package com.dorsadex.nlp.uima.workflow.model.ie;

import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculateWeightsTask extends BaseTask {

    private final static Logger logger = LoggerFactory.getLogger(CalculateWeightsTask.class);
    public final static String PARAM_TOKENS_FILE = "tokensFile";
    public final static String PARAM_RESULT_FILE = "resultFile";

    @Parameter(PARAM_TOKENS_FILE)
    private String tokensFile;

    @Parameter(PARAM_RESULT_FILE)
    private String resultFile;


    @Override
    public void execute() {

        try {
            File tokens = new File(tokensFile);
            if (!tokens.exists()) {
                logger.warn("!!!--- No tokens file:{}", tokens.getAbsolutePath());
            } else {
                Map<String, Integer> tokensCount = readTokens(tokens);
                Map<String, Double> weights = calculateTokensWeight(tokensCount);
                printTokenWeights(weights);
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void printTokenWeights(Map<String, Double> weights) throws IOException {
        File outputFile = new File(resultFile);
        // Creates the file even when there are no weights to write.
        FileUtils.touch(outputFile);
        try (CSVPrinter printer =
                 new CSVPrinter(Files.newBufferedWriter(outputFile.toPath(), StandardCharsets.UTF_8,
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING), CSVFormat.RFC4180)) {
            for (Map.Entry<String, Double> entry : weights.entrySet()) {
                // Values are written with Double.toString, for example 1.3333333333333333.
                printer.printRecord(entry.getKey(), entry.getValue().toString());
            }
        } catch (Exception exception) {
            logger.warn("", exception);
        }
    }

    private Map<String, Double> calculateTokensWeight(Map<String, Integer> tokensToCount) {
        // Example: counts a=3 and b=1 give a total of 4, so a gets 4/3 ≈ 1.333 and b gets 4.0. A
        // count of 0 yields Infinity because the division is done in double.
        int totalCount = tokensToCount.values().stream().mapToInt(count -> count).sum();
        Map<String, Double> weights = new HashMap<>();

        tokensToCount.entrySet().stream()
            .forEach(token -> {
                Double previousWeight = weights.put(token.getKey(), (double) totalCount / token.getValue());
            });
        return weights;
    }

    private Map<String, Integer> readTokens(File tokens) {
        Map<String, Integer> tokensCount = new HashMap<>();

        // Each row is a token followed by its count, and a later row for a token replaces an
        // earlier one.
        try (FileReader reader = new FileReader(tokens);
             CSVParser parser = new CSVParser(reader, CSVFormat.DEFAULT)) {

            parser.getRecords().stream()
                .forEach(r -> {
                    Integer previousCount = tokensCount.put(r.get(0), Integer.valueOf(r.get(1)));
                });
        } catch (IOException e) {
            logger.warn("Error reading tokens.csv", e);
        }
        return tokensCount;
    }


    /**
     * Builds the descriptor; unset fields become null parameters.
     */
    public static class Builder {
        private String tokensFile;
        private String resultFile;

        public Builder tokensFile(String tokensFile) {
            this.tokensFile = tokensFile;
            return this;
        }

        public Builder resultFile(String resultFile) {
            this.resultFile = resultFile;
            return this;
        }

        public TaskDescriptor<CalculateWeightsTask> build() {
            TaskDescriptor<CalculateWeightsTask> taskDescriptor = new TaskDescriptor<>(CalculateWeightsTask.class);

            taskDescriptor.parameter(PARAM_TOKENS_FILE, tokensFile);
            taskDescriptor.parameter(PARAM_RESULT_FILE, resultFile);

            return taskDescriptor;
        }
    }
}
