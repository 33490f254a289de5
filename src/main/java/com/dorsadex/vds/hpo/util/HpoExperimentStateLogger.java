/*
 * Appends hyperparameter-search results as RFC 4180 CSV rows to files in a caller-given folder.
 * writeStatistics reduces one list of scores to a single summary row in statistics.csv, and
 * writeScores writes one row per ScoreRow to scores.csv. Both open their file in append mode, so
 * calls across iterations add rows rather than replace them. The statistics read the list's first
 * element as the maximum and its first ten as the top ten, so the list is expected in descending
 * order.
 */
package com.dorsadex.vds.hpo.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class HpoExperimentStateLogger {
    private HpoExperimentStateLogger() {
    }

    public static final String STATISTICS_FILE = "statistics.csv";
    public static final String SCORES_FILE = "scores.csv";

    /**
     * An empty list writes nothing, and an IOException while writing is swallowed, so the caller
     * cannot tell whether a row was added.
     */
    public static void writeStatistics(List<Double> scores, int numberOfIteration, File logsFolderFile) {
        if (!scores.isEmpty()) {

            List<String> header = new ArrayList<String>();
            header.add("Iteration Number");
            header.add("Max Score");
            header.add("Average Score");
            header.add("STD");
            header.add("topNAvg");

            for (int i = 0; i < 10; i++) {
                header.add("top" + String.valueOf(i + 1));
            }

            // Taken as the maximum without searching the list, so it is only the true maximum when
            // the list is sorted descending.
            Double maxScore = scores.get(0);
            // Calculate Population Mean
            double mean = scores.stream().mapToDouble(score -> score).average().orElse(0);

            // Calculate Average of N max values
            double topnavg = scores.stream().limit(10).mapToDouble(score -> score).average().orElse(0);

            // Calculate Population Standard Deviation
            double std = Math.sqrt(scores.stream().mapToDouble(score -> score).reduce(0, (sum, score) -> sum + Math.pow(score - mean, 2)) / scores.size());

            // Column order must match the header built above, for example scores [0.9, 0.7, 0.5]
            // give max 0.9, mean 0.7, STD about 0.163 (square root of 0.08/3) and topNAvg 0.7,
            // since only three scores exist.
            List<Object> values = new ArrayList<>();
            values.add(numberOfIteration);
            values.add(maxScore);
            values.add(mean);
            values.add(std);
            values.add(topnavg);


            // Pads to ten entries so every row keeps fifteen columns, so with three scores top4
            // through top10 are 0.0.
            for (int i = 0; i < 10; i++) {
                if (i < scores.size()) {
                    values.add(scores.get(i));
                } else {
                    values.add(0.0d);
                }
            }

            File csvDetailsFile = new File(logsFolderFile, STATISTICS_FILE);
            try (PrintWriter csvDetailsOut = new PrintWriter(new BufferedWriter(new FileWriter(csvDetailsFile, true)));
                 CSVPrinter csv = CSVFormat.RFC4180.print(csvDetailsOut)) {
                // The header is written only when the iteration number is 0, so a run starting at
                // another number leaves the file headerless, and a second run at 0 adds a header
                // mid-file.
                if (numberOfIteration == 0) {
                    csv.printRecord(header);
                }

                csv.printRecord(values);
            } catch (IOException e) {
                // Nothing to do
            }

        }
    }

    /**
     * Creates scores.csv if absent, writes no header, and lets IOException reach the caller.
     */
    public static void writeScores(List<ScoreRow> rows, File currentFolder) throws IOException {
        try (CSVPrinter csvPrinter = new CSVPrinter(
                Files.newBufferedWriter(currentFolder.toPath().resolve(SCORES_FILE),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND),
                CSVFormat.RFC4180)) {

            for (ScoreRow row : rows) {
                csvPrinter.printRecord(
                        row.getIteration(),
                        row.getParametersString(),
                        row.getScore()
                );
            }
        }
    }

    /**
     * Mutable row whose setters return this so a row can be built in one chained expression.
     */
    public static class ScoreRow {
        private int iteration;
        private String parametersString;
        private Double score;

        public int getIteration() {
            return iteration;
        }

        public ScoreRow setIteration(int iteration) {
            this.iteration = iteration;
            return this;
        }

        public String getParametersString() {
            return parametersString;
        }

        public ScoreRow setParametersString(String parametersString) {
            this.parametersString = parametersString;
            return this;
        }

        public Double getScore() {
            return score;
        }

        public ScoreRow setScore(Double score) {
            this.score = score;
            return this;
        }

    }

}
