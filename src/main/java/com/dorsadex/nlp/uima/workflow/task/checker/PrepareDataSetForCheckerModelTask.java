/*
 * Builds a training set for a checker classifier by labeling feature lines against gold
 * annotations and extracted model results. For each features file named in the list, it groups
 * consecutive lines marked with the field into gold runs and finds which lines fuzzily match each
 * run. It then loads the extracted chunks JSON and walks the features file line by line in step
 * with the BIESO scores file. Each line gets S-correct, S-incorrect or other, and lines that are
 * not other are converted and written to a unified file in the output folder. The set of distinct
 * outcomes seen across all files decides whether the checker model is enabled.
 */
package com.dorsadex.nlp.uima.workflow.task.checker;

import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.nlp.uima.liblinear.CheckerModelDataToLiblinearConverter;
import com.dorsadex.nlp.uima.util.checker.BiesoParser;
import com.dorsadex.nlp.uima.util.checker.BiesoScores;
import com.dorsadex.spa.core.workflow.task.BaseProcessTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.util.ProcessVariableUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.SimilarityUtilities;

public class PrepareDataSetForCheckerModelTask extends BaseProcessTask {

    private static final Logger logger = LoggerFactory.getLogger(PrepareDataSetForCheckerModelTask.class);

    public static final String PARAM_EVAL_FOLDER = "evalFolder";
    public static final String PARAM_FIELD_NAME = "fieldName";
    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    public static final String PARAM_FEATURES_FILES_LIST = "featuresFilesList";
    public static final String PARAM_OUTCOMES_FOLDER = "outcomesFolder";

    private static final String GZIP_EXTENSION = "gz";
    private static final String OTHER_OUTCOME_VALUE = "other";

    /**
     * The checker has two classes, so it is enabled only when both S-correct and S-incorrect were
     * seen.
     */
    private static final int VALID_CHECKER_CLASSIFIER_OUTCOMES_SIZE = 2;

    @Parameter(PARAM_EVAL_FOLDER)
    private String evalFolder;
    @Parameter(PARAM_FEATURES_FILES_LIST)
    private String featuresFilesList;
    @Parameter(PARAM_OUTCOMES_FOLDER)
    private String outcomesFolder;
    @Parameter(PARAM_FIELD_NAME)
    private String fieldName;
    @Parameter(PARAM_OUTPUT_FOLDER)
    private String outputFolder;

    /**
     * Collects outcomes across every file of one execute call. It is never cleared, so it also
     * keeps values from earlier calls on the same instance.
     */
    private Set<String> outcomes = new HashSet<>();

    private CheckerModelDataToLiblinearConverter converter = new CheckerModelDataToLiblinearConverter();

    @Override
    public void execute() {
        logger.debug("Train Checker Model for {}", fieldName);
        setProcessVariable(ProcessVariableUtil.join(fieldName, "checkerModelEnabled"), false);

        Path featuresFilesListPath = Paths.get(featuresFilesList);

        try (BufferedReader bufferedReader = Files.newBufferedReader(featuresFilesListPath)) {
            // Created before any file is written, because writeUnified resolves its output paths
            // inside this folder.
            Files.createDirectories(Paths.get(outputFolder));

            // Each line of the list file is the path of one features file, possibly
            // gzip-compressed.
            bufferedReader.lines().forEach(line -> {
                try {
                    Path featuresPath = Paths.get(line);

                    List<GoldData> goldDataList = getGoldData(featuresPath);
                    String fileName = getFileName(featuresPath);
                    // For a restored name N, extracted chunks come from
                    // evalFolder/meta-data/<fieldName>/ModelResultChunk/N.json and scores come
                    // from outcomesFolder/N.fe.csv.
                    JSONArray extractedArray = getExtractedArray(fileName);
                    Path biesoPath = Paths.get(outcomesFolder).resolve(fileName + ".fe.csv");

                    writeUnified(featuresPath, biesoPath, goldDataList, extractedArray);
                } catch (Exception e) {
                    // Checked exceptions cannot leave the forEach lambda, so they are wrapped; the
                    // first failing file stops the whole run.
                    throw new IllegalArgumentException(e);
                }
            });

            setProcessVariable(ProcessVariableUtil.join(fieldName + "_" + "checkerModelEnabled"),
                    outcomes.size() == VALID_CHECKER_CLASSIFIER_OUTCOMES_SIZE);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Strips a trailing gz extension, then lets FeatureFileUtils restore the name, so compressed
     * and plain feature files map to the same base name for finding their companion files.
     */
    private String getFileName(Path featuresPath) {
        String filename = featuresPath.getFileName().toString();
        if (FilenameUtils.isExtension(filename, GZIP_EXTENSION)) {
            filename = FilenameUtils.removeExtension(filename);
        }

        return FeatureFileUtils.restoreOriginalFileName(filename);
    }

    private void writeUnified(Path featuresPath, Path biesoPath, List<GoldData> goldDataList, JSONArray extractedArray)
            throws IOException {

        try (BiesoParser biesoParser = new BiesoParser(biesoPath, fieldName)) {
            Iterator<BiesoScores> biesoScoresIterator = biesoParser.iterator();
            // The output keeps the input file name, including any gz extension.
            Path unifiedFilePath = Paths.get(outputFolder).resolve(featuresPath.getFileName());
            try (BufferedReader featuresReader = FeatureFileUtils.createReader(featuresPath);
                 Writer featuresWriter = FeatureFileUtils.createWriter(unifiedFilePath, true, true)) {

                AtomicInteger counter = new AtomicInteger();
                featuresReader.lines().forEach(featureLine -> {
                    // One BIESO score row is consumed per feature line, so rows in the scores file
                    // must line up with the feature lines in order.
                    BiesoScores scores = biesoScoresIterator.next();
                    // Zero-based line index, the same numbering getNonMarkedGold stores in
                    // nonMarkedGoldLines.
                    int index = counter.getAndIncrement();
                    UnifiedInstance instance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(featureLine,
                            UnifiedConstants.TYPE_UNIFIED_INSTANCE);

                    String outcome = getOutcome(goldDataList, extractedArray, index, instance);
                    // Lines labeled other are left out of the output and are not counted as
                    // outcomes.
                    if (!OTHER_OUTCOME_VALUE.equals(outcome)) {
                        outcomes.add(outcome);
                        // The converter may return nothing; the line is then skipped, but its
                        // outcome has already been counted.
                        Optional<UnifiedInstance> unifiedInstance = converter.convert(instance, scores, outcome);
                        unifiedInstance.ifPresent(present -> {
                            try {
                                featuresWriter.write(UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(present) + "\n");
                            } catch (IOException e) {
                                throw new IllegalArgumentException(e);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * A line matched to a gold record is labeled by whether any extracted chunk fuzzily equals the
     * whole gold value. Any other line is labeled by whether it falls within an extracted span.
     */
    private String getOutcome(List<GoldData> goldDataList, JSONArray extractedArray, int index,
            UnifiedInstance instance) {

        Optional<GoldData> goldData = findGoldDataByIndex(goldDataList, index);

        if (goldData.isPresent()) {
            String goldValue = String.join(" ", goldData.get().getTokens());
            JSONObject object = getExtractedByValue(extractedArray, goldValue);
            // Example: gold tokens [New, York] give "New York". If some extracted dataValue
            // fuzzily matches it, the line is S-correct; if none does, it is S-incorrect.
            return object == null ? "S-incorrect" : "S-correct";
        }
        return getOutcomeForNonGold(extractedArray, instance);
    }

    /**
     * Returns the first record in list order that claims the index, so a line claimed by several
     * records uses the earliest.
     */
    private Optional<GoldData> findGoldDataByIndex(List<GoldData> goldDataList, int index) {
        for (GoldData goldData : goldDataList) {
            if (goldData.getNonMarkedGoldLines().contains(index)) {
                return Optional.of(goldData);
            }
        }
        return Optional.empty();
    }

    private String getOutcomeForNonGold(JSONArray extractedArray, UnifiedInstance instance) {
        boolean insideExtracted = false;
        for (int i = 0; i < extractedArray.length(); i++) {
            JSONObject object = (JSONObject) extractedArray.get(i);
            int extractedBegin = object.getInt("begin");
            int extractedEnd = object.getInt("end");
            // The whole token span must lie within the chunk. Example: a chunk with begin 10 and
            // end 20 contains tokens at 12–15 and 10–20, but not one at 18–22.
            if (extractedBegin <= instance.begin && extractedEnd >= instance.end) {
                insideExtracted = true;
                break;
            }
        }
        // Tokens that were extracted but are not gold are S-incorrect; tokens outside both gold
        // and extractions are other.
        return insideExtracted ? "S-incorrect" : OTHER_OUTCOME_VALUE;
    }

    private JSONObject getExtractedByValue(JSONArray array, String dataValue) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = (JSONObject) array.get(i);
            // Each element must be a JSON object with a dataValue string; the first fuzzy match
            // wins.
            if (fuzzyMatch(dataValue, object.getString("dataValue"))) {
                return object;
            }
        }
        return null;
    }

    /**
     * A gold run is a maximal sequence of consecutive lines whose outcome contains fieldName. The
     * first line without it closes the current run.
     */
    private List<GoldData> getGoldData(Path featuresPath) throws IOException {
        List<GoldData> goldData = new ArrayList<>();
        List<List<String>> goldTokens = new ArrayList<>();
        List<String> tokensBuffer = new ArrayList<>();

        try (BufferedReader bufferedReader = FeatureFileUtils.createReader(featuresPath)) {
            bufferedReader.lines().forEach(line -> {
                UnifiedInstance unifiedInstance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(line,
                        UnifiedConstants.TYPE_UNIFIED_INSTANCE);

                if (unifiedInstance.outcome.contains(fieldName)) {
                    tokensBuffer.add(unifiedInstance.getText());
                }
                if (!unifiedInstance.outcome.contains(fieldName) && !tokensBuffer.isEmpty()) {
                    goldTokens.add(new ArrayList<>(tokensBuffer));
                    tokensBuffer.clear();
                }
            });
        }

        // Closes a run that reaches the last line, since the loop only closes runs when a later
        // line lacks the field.
        if (!tokensBuffer.isEmpty()) {
            goldTokens.add(new ArrayList<>(tokensBuffer));
            tokensBuffer.clear();
        }

        for (List<String> tokens : goldTokens) {
            // Each run triggers another full read of the features file to locate its matching
            // lines.
            goldData.add(new GoldData(tokens, getNonMarkedGold(tokens, featuresPath)));
        }

        return goldData;
    }

    /**
     * Returns zero-based indexes of lines in consecutive runs whose texts fuzzily match the start
     * of the gold tokens, whether or not those lines carry the gold outcome.
     */
    private List<Integer> getNonMarkedGold(List<String> goldTokens, Path featuresPath) throws IOException {
        List<Integer> nonMarkedGold = new ArrayList<>();
        List<String> possibleChunk = new ArrayList<>();
        AtomicInteger featuresIndex = new AtomicInteger();
        AtomicInteger possibleChunkIndex = new AtomicInteger();

        try (BufferedReader bufferedReader = FeatureFileUtils.createReader(featuresPath)) {
            bufferedReader.lines().forEach(line -> {
                UnifiedInstance instance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(line, UnifiedConstants.TYPE_UNIFIED_INSTANCE);
                int indexOf = fuzzyIndexOf(goldTokens, instance.getText());
                // A line extends the run while the run is shorter than the gold value and the
                // line's text fuzzily matches any gold token. Otherwise the run ends before this
                // line, and this line does not start a new run even if it matches.
                if (possibleChunk.size() < goldTokens.size() && indexOf != -1) {
                    possibleChunk.add(instance.getText());
                    possibleChunkIndex.set(indexOf);
                } else {
                    flushPossibleChunk(goldTokens, possibleChunk, possibleChunkIndex, featuresIndex.get(), nonMarkedGold);
                }
                // Every line is counted, so at flush time featuresIndex is the index of the line
                // after the run.
                featuresIndex.incrementAndGet();
            });
        }

        // Flushes a run that reaches the last line of the file.
        flushPossibleChunk(goldTokens, possibleChunk, possibleChunkIndex, featuresIndex.get(), nonMarkedGold);

        return nonMarkedGold;
    }

    /**
     * Ends the current run, if any, before line featuresIndex: its lines are added when the run
     * fuzzily matches the gold prefix of the same length.
     */
    private void flushPossibleChunk(List<String> goldTokens, List<String> possibleChunk, AtomicInteger possibleChunkIndex,
                                    int featuresIndex, List<Integer> nonMarkedGold) {
        if (!possibleChunk.isEmpty()) {
            String gold = String.join(" ", goldTokens.subList(0, possibleChunk.size()));
            String found = String.join(" ", possibleChunk);
            if (fuzzyMatch(gold, found)) {
                IntStream.range(featuresIndex - possibleChunkIndex.incrementAndGet(), featuresIndex)
                        .forEach(nonMarkedGold::add);
            }
            possibleChunk.clear();
            // Reset so the next run starts from an empty chunk and index 0.
            possibleChunkIndex.set(0);
        }
    }

    /**
     * Index of the first element that fuzzily matches value, or -1 when none does.
     */
    private int fuzzyIndexOf(List<String> list, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (fuzzyMatch(list.get(i), value)) {
                return i;
            }
        }
        return -1;
    }

    private JSONArray getExtractedArray(String filename) throws IOException {
        String extractedName = filename + ".json";
        Path path = Paths.get(evalFolder).resolve("meta-data").resolve(fieldName).resolve("ModelResultChunk")
                .resolve(extractedName);
        // The file is read whole as UTF-8 and must hold a JSON array; a missing file throws and
        // aborts the run.
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);

        return new JSONArray(text);
    }

    private boolean fuzzyMatch(String s1, String s2) {
        Double score = SimilarityUtilities
                .getSimilarityScore(s1, s2, SimilarityUtilities.SimilarityType.NormalizedLevenshtein);
        // The comparison is strict, so a score of exactly 0.85 is not a match.
        return score > 0.85;
    }

    /**
     * Pairs a gold run's tokens with the feature line indexes found to match them.
     */
    private class GoldData {
        private List<String> tokens;
        /**
         * nonMarkedGoldLines - lines (indexes) from the features file whose tokens fuzzily match this gold record.
         */
        private List<Integer> nonMarkedGoldLines;

        public GoldData(List<String> tokens, List<Integer> nonMarkedGoldLines) {
            this.tokens = tokens;
            this.nonMarkedGoldLines = nonMarkedGoldLines;
        }

        public List<String> getTokens() {
            return tokens;
        }

        public void setTokens(List<String> tokens) {
            this.tokens = tokens;
        }

        public List<Integer> getNonMarkedGoldLines() {
            return nonMarkedGoldLines;
        }

        public void setNonMarkedGoldLines(List<Integer> nonMarkedGoldLines) {
            this.nonMarkedGoldLines = nonMarkedGoldLines;
        }
    }

    public static class Descriptor extends TaskDescriptor<PrepareDataSetForCheckerModelTask> {

        public Descriptor() {
            super(PrepareDataSetForCheckerModelTask.class);
        }

        /**
         * Narrows the return type to Descriptor so the named setters below can chain.
         */
        public Descriptor parameter(String name, String value) {
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor fieldName(String fieldName) {
            return parameter(PARAM_FIELD_NAME, fieldName);
        }

        public Descriptor evalFolder(String evalFolder) {
            return parameter(PARAM_EVAL_FOLDER, evalFolder);
        }

        public Descriptor outputFolder(String outputFolder) {
            return parameter(PARAM_OUTPUT_FOLDER, outputFolder);
        }

        public Descriptor featuresFilesList(String featuresFilesList) {
            return parameter(PARAM_FEATURES_FILES_LIST, featuresFilesList);
        }

        public Descriptor outcomesFolder(String outcomeFolder) {
            return parameter(PARAM_OUTCOMES_FOLDER, outcomeFolder);
        }
    }
}
