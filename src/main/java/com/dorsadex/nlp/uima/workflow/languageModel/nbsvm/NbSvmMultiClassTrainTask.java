/*
 * Trains one-vs-rest log-count ratios for every class found as a subdirectory of the input
 * directory and writes them as one CSV table of term by class. execute lists the classes and loads
 * a shared vocabulary from the df files of every directory entry. For each class it then compares
 * that class's term frequencies with the pooled frequencies of all other entries, storing the
 * ratios in a table keyed by token and class. printRatios writes one row per token with one column
 * per class, in the class order from getClasses. The Builder produces the task descriptor that
 * fills the three parameters.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Multiset;
import com.google.common.collect.Table;
import com.dorsadex.nlp.uima.pipeline.dividends.classifier.TokenTfidfCsvExtractor;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class NbSvmMultiClassTrainTask extends BaseTask {

    public static final String PARAM_INPUT_DIR = "inputDir";
    public static final String PARAM_OUTPUT_FILE = "outputFile";
    public static final String PARAM_EXTRACTOR_KEY = "extractorKey";

    @Parameter(PARAM_INPUT_DIR)
    private String inputDir;
    @Parameter(PARAM_OUTPUT_FILE)
    private String outputFile;
    @Parameter(PARAM_EXTRACTOR_KEY)
    private String extractorKey;

    @Override
    public void execute() {
        // the ratio of each class is calculated against all the other classes taken together

        try {
            // Rows are tokens and columns are class names; because it is a hash-based table, the
            // output row order is not fixed.
            Table<String, String, Double> ratioByTokenAndClass = HashBasedTable.create();

            Path inputDirPath = Paths.get(inputDir);
            // Class names are the names of the directory's subdirectories; their listing order
            // fixes the output column order.
            List<String> classes = getClasses(inputDirPath);

            String inputTfFile = "tf_tfidf_extractor.dat";
            File[] dfFiles = getDfFiles(inputDirPath);

            // Only tokens found in the df files survive the filter below, which bounds the
            // vocabulary for every class.
            Set<String> dfTermsToKeep = TokenTfidfCsvExtractor.load(dfFiles).getElements();

            for (String className : classes) {
                Set<String> uniqueTokens = new LinkedHashSet<>();

                File posTfidfFile = inputDirPath.resolve(className).resolve(inputTfFile).toFile();
                // The negative side pools every other entry of the input directory, so each ratio
                // is one class against the rest taken together.
                File[] negTfidfFiles = getOpposingClassesTfFiles(inputDirPath, inputTfFile, className);

                Multiset<String> posTermFreq = TokenTfidfCsvExtractor.load(new File[]{posTfidfFile}).getData();
                Multiset<String> negTermFreq = TokenTfidfCsvExtractor.load(negTfidfFiles).getData();

                uniqueTokens.addAll(posTermFreq.elementSet());
                uniqueTokens.addAll(negTermFreq.elementSet());
                // The union of positive and negative tokens is cut down to the df vocabulary; the
                // LinkedHashSet keeps insertion order, so indexes into p and q line up with
                // allTokens.
                uniqueTokens.retainAll(dfTermsToKeep);
                List<String> allTokens = new ArrayList<>(uniqueTokens);

                double[] p = new double[allTokens.size()], q = new double[allTokens.size()];
                double totalP = 0, totalQ = 0;
                for (int i = 0; i < allTokens.size(); i++) {
                    String token = allTokens.get(i);
                    // Add-one smoothing: every token counts at least 1 on both sides, so no ratio
                    // divides by zero or takes the log of zero.
                    p[i] = 1 + posTermFreq.count(token);
                    totalP += p[i];
                    q[i] = 1 + negTermFreq.count(token);
                    totalQ += q[i];
                }
                for (int i = 0; i < allTokens.size(); i++) {
                    // The ratio is the log of the token's share of the positive total over its
                    // share of the negative total. Example: p=[4,1] and q=[2,2] give totals 5 and
                    // 4, so the first token gets ln((4/5)/(2/4)) = ln 1.6 ≈ 0.47 and the second ln
                    // 0.4 ≈ -0.92. Since each p and q is at least 1, both totals are positive
                    // whenever any token exists.
                    double ratio = totalP > 0 && totalQ > 0 ? Math.log((p[i] / totalP) / (q[i] / totalQ)) : 0;
                    ratioByTokenAndClass.put(allTokens.get(i), className, ratio);
                }
            }

            printRatios(ratioByTokenAndClass, classes);
        } catch (Exception e) {
            // Any failure, checked or unchecked and including I/O, is rethrown wrapped in
            // SdkException.
            throw new SdkException(e);
        }

    }

    /**
     * Writes an RFC 4180 CSV in UTF-8 to outputFile, with the header "__term__" followed by the
     * class names; a class with no entry for a token is written as 0.0, so every row has the same
     * width.
     */
    private void printRatios(Table<String, String, Double> ratioByTokenAndClass, List<String> classes) throws IOException {
        List<String> headers = new ArrayList<>();
        headers.add("__term__");
        headers.addAll(classes);
        try (BufferedWriter fileWriter = java.nio.file.Files.newBufferedWriter(Paths.get(outputFile),
                StandardCharsets.UTF_8);
             CSVPrinter printer = CSVFormat.RFC4180.withHeader(headers.toArray(new String[0])).print(fileWriter)) {
            for (String token : ratioByTokenAndClass.rowKeySet()) {
                List<String> row = new ArrayList<>();
                row.add(token);
                Map<String, Double> classToRatio = ratioByTokenAndClass.row(token);
                for (String className : classes) {
                    row.add(String.valueOf(classToRatio.getOrDefault(className, 0.0d)));
                }
                printer.printRecord(row);
            }
        }
    }

    /**
     * Lists every entry of the input directory except the one named after the class and maps each
     * to its tf file path; whether the file exists is not checked here.
     */
    private File[] getOpposingClassesTfFiles(Path inputDirPath, String inputTfFile, String className) throws IOException {
        try (Stream<Path> fileStream = java.nio.file.Files.list(inputDirPath)) {
            return fileStream
                    .filter(path -> !path.getFileName().toString().equals(className))
                    .map(path -> path.resolve(inputTfFile).toFile())
                    .toArray(File[]::new);
        }
    }

    private List<String> getClasses(Path inputDirPath) throws IOException {
        try (Stream<Path> fileStream = java.nio.file.Files.list(inputDirPath)) {
            return fileStream
                    .filter(p -> p.toFile().isDirectory())
                    .map(path -> path.getFileName().toString())
                    .collect(Collectors.toList());
        }
    }

    /**
     * Maps each entry of the input directory to its df_tfidf_extractor.dat path, so the vocabulary
     * spans all classes.
     */
    private File[] getDfFiles(Path inputDirPath) throws IOException {
        File[] dfFiles;
        try (Stream<Path> fileStream = java.nio.file.Files.list(inputDirPath)) {
            dfFiles = fileStream
                    .map(path -> path.resolve("df_tfidf_extractor.dat").toFile())
                    .toArray(File[]::new);
        }
        return dfFiles;
    }

    /**
     * Fluent builder; fields left unset are passed to the descriptor as null.
     */
    public static class Builder {
        private String inputDir;
        private String extractorKey;
        private String outputFile;

        public Builder inputDir(String inputDir) {
            this.inputDir = inputDir;
            return this;
        }

        public Builder extractorKey(String extractorKey) {
            this.extractorKey = extractorKey;
            return this;
        }

        public Builder outputFile(String outputFile) {
            this.outputFile = outputFile;
            return this;
        }

        public TaskDescriptor<NbSvmMultiClassTrainTask> build() {
            final TaskDescriptor<NbSvmMultiClassTrainTask> taskDescriptor =
                    new TaskDescriptor<>(NbSvmMultiClassTrainTask.class);
            taskDescriptor.parameter(PARAM_INPUT_DIR, inputDir);
            taskDescriptor.parameter(PARAM_EXTRACTOR_KEY, extractorKey);
            taskDescriptor.parameter(PARAM_OUTPUT_FILE, outputFile);
            return taskDescriptor;
        }
    }

}
