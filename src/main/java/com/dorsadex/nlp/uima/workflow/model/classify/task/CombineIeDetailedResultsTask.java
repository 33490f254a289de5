/*
 * Collects every ".results.json" and ".documentResult.json" file anywhere below the input folder
 * and merges files that share a name into the output folder. A single tree walk indexes each file
 * by the fold it sits in and by its bare file name. combine then writes the result files by plain
 * concatenation and the document result files by merging their parsed FieldResult lists. The
 * output folder is deleted and recreated before writing, and whether outputs are grouped per fold
 * or written flat is decided separately for each of the two file kinds.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.task;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.dorsadex.ml.statistics.json.JsonRecord;
import com.dorsadex.nlp.uima.api.aggregator.FileConcatenateUtils;
import com.dorsadex.nlp.uima.util.FileUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;
import com.dorsadex.vds.statistics.math.pr.FieldResultReader;
import com.dorsadex.vds.statistics.math.pr.impl.JsonFieldResultReader;
import com.dorsadex.vds.statistics.math.pr.impl.JsonFieldResultWriter;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

public class CombineIeDetailedResultsTask extends BaseTask {

    public static final String PARAM_INPUT_FOLDER = "inputFolder";
    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    public static final String PARAM_SUB_MODELS = "subModels";

    @Parameter(PARAM_INPUT_FOLDER)
    protected String inputFolder = null;
    @Parameter(PARAM_OUTPUT_FOLDER)
    protected String outputFolder = null;
    @Parameter(PARAM_SUB_MODELS)
    protected String subModelsJson;

    @Override
    public void execute() {
        try {
            Path inputFolder = Paths.get(this.inputFolder);
            // HashMultimap keeps a set per key, so duplicate pairs collapse and the files under
            // one name come back in hash order rather than walk order. The file-name maps are
            // keyed by bare names, so files from different sub-models and folds that share a name
            // share a key.
            Multimap<String, Path> foldFilesMap = HashMultimap.create();
            Multimap<Path, Path> detailedResultFilesMap = HashMultimap.create();

            Multimap<String, Path> foldModelResultMap = HashMultimap.create();
            Multimap<Path, Path> modelResultsFilesMap = HashMultimap.create();

            SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    if (file.getFileName().toString().endsWith(".results.json")) {
                        // The fold is taken from the nearest path element whose name starts with
                        // "fold", defaulting to "fold1".
                        String foldName = getFoldName(file);
                        foldFilesMap.put(foldName, file.getFileName());
                        detailedResultFilesMap.put(file.getFileName(), file);
                    }

                    if (file.getFileName().toString().endsWith(".documentResult.json")) {
                        String foldName = getFoldName(file);
                        foldModelResultMap.put(foldName, file.getFileName());
                        modelResultsFilesMap.put(file.getFileName(), file);
                    }
                    return super.visitFile(file, attrs);
                }
            };
            Files.walkFileTree(inputFolder, visitor);

            Path outputFolder = Paths.get(this.outputFolder);
            // Deleting first keeps files from earlier runs out of the concatenation and out of the
            // new output folder.
            FileUtils.deleteFolderIfExists(outputFolder.toFile());
            Files.createDirectories(outputFolder);

            combine(
                    outputFolder,
                    foldFilesMap,
                    detailedResultFilesMap,
                    (files, output) -> {
                        FileConcatenateUtils.concatenate(files.stream().map(Path::toFile).collect(Collectors.toList()), output.toFile());
                        // Runs after concatenation because the emptiness check looks at what was
                        // just written.
                        writeEmptyRecordIfNeeded(output, files);
                    });

            combine(
                    outputFolder,
                    foldModelResultMap,
                    modelResultsFilesMap,
                    this::combineModelResults);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void combine(
            Path outputFolder,
            Multimap<String, Path> foldFilesMap,
            Multimap<Path, Path> detailedResultFilesMap,
            BiConsumer<Collection<Path>, Path> combineFunction) throws IOException {
        // size() counts distinct fold and name pairs, so it exceeds the number of distinct names
        // only when some name occurs in more than one fold. For example, fold1/a and fold2/a give
        // 2 > 1 and one flat output "a" merging both, while fold1/a and fold1/b give 2 = 2 and
        // outputs under fold1.
        if (foldFilesMap.size() > detailedResultFilesMap.keySet().size()) {
            combineDetailedResults(
                    detailedResultFilesMap,
                    outputFolder,
                    combineFunction);
        } else {
            combinedDetailedResultsByFolds(
                    foldFilesMap,
                    detailedResultFilesMap,
                    outputFolder,
                    combineFunction);
        }
    }

    /**
     * Flat mode writes one output per file name directly in the output folder and passes every
     * file of that name, from all folds, to the combine function.
     */
    private void combineDetailedResults(Multimap<Path, Path> detailedResultFilesMap, Path outputFolder, BiConsumer<Collection<Path>, Path> combineFunction) throws IOException {
        for (Map.Entry<Path, Collection<Path>> entry : detailedResultFilesMap.asMap().entrySet()) {
            Path fileName = entry.getKey();
            Path outputFile = outputFolder.resolve(fileName);
            Collection<Path> filesToConcatenate = entry.getValue();

            combineFunction.accept(filesToConcatenate, outputFile);
        }
    }

    /**
     * Per-fold mode creates one subfolder per fold and writes each of that fold's names there.
     * get(fileName) returns files from all folds, but in this mode those all belong to this fold
     * because no name is shared between folds.
     */
    private void combinedDetailedResultsByFolds(
            Multimap<String, Path> foldFilesMap,
            Multimap<Path, Path> detailedResultFilesMap,
            Path outputFolder, BiConsumer<Collection<Path>, Path> combineFunction) throws IOException {
        for (Map.Entry<String, Collection<Path>> entry : foldFilesMap.asMap().entrySet()) {
            String foldName = entry.getKey();
            Collection<Path> fileNames = entry.getValue();

            Path foldInputPath = outputFolder.resolve(foldName);

            if (Files.notExists(foldInputPath)) {
                Files.createDirectory(foldInputPath);
            }

            for (Path fileName : fileNames) {
                Path outputFile = foldInputPath.resolve(fileName);
                Collection<Path> filesToConcatenate = detailedResultFilesMap.get(fileName);
                combineFunction.accept(filesToConcatenate, outputFile);
            }
        }
    }

    /**
     * A missing or empty output with at least one input gets a single record with extracted and
     * gold class "O" and score 1.0, so the combined file is not left empty when inputs existed.
     * With no inputs, the file is created and stays empty.
     */
    private void writeEmptyRecordIfNeeded(Path output, Collection<Path> filesToConcatenate) {
        if (output.toFile().length() == 0) {
            try (BufferedWriter writer = Files.newBufferedWriter(output, StandardCharsets.UTF_8, StandardOpenOption.CREATE)) {
                if (!filesToConcatenate.isEmpty()) {
                    writer.write(createEmptyResultJson());
                    writer.newLine();
                }
            } catch (IOException e) {
                throw new SdkException(e);
            }
        }
    }

    private String createEmptyResultJson() {
        JsonRecord emptyRecord = new JsonRecord();
        emptyRecord.setExtractedClass("O");
        emptyRecord.setGoldClass("O");
        emptyRecord.setScore(1.0);
        return GsonUtils.GSON.toJson(emptyRecord);
    }

    /**
     * Checks the file's own name first, then each parent up to but not including the root. For
     * example, "/in/m1/folds/fold2/x.results.json" gives "fold2" because it is reached before
     * "folds", while a file directly inside "folds" gives "folds". A path with no such element,
     * including a relative path that runs out of parents, yields "fold1".
     */
    private String getFoldName(Path resultFile) {
        Path curFile = resultFile;
        while (curFile != null && !curFile.equals(curFile.getRoot())) {
            String curFileName = curFile.getFileName().toString();
            if (curFileName.startsWith("fold")) {
                return curFileName;
            }
            curFile = curFile.getParent();
        }
        return "fold1";
    }

    /**
     * Reads each file into a FieldResult list, concatenates the lists in the collection's
     * iteration order and writes them as one JSON document. Read and write failures surface as
     * SdkException, since the BiConsumer cannot throw checked exceptions.
     */
    private void combineModelResults(Collection<Path> files, Path output) {
        FieldResultReader fieldResultReader = new JsonFieldResultReader();

        List<FieldResult> list = files.stream()
                .flatMap(documentResultFile -> {
                    try {
                        String content = org.apache.commons.io.FileUtils.readFileToString(documentResultFile.toFile());
                        return fieldResultReader.read(content).stream();
                    } catch (IOException e) {
                        throw new SdkException(e);
                    }
                })
                .collect(Collectors.toList());

        String content = new JsonFieldResultWriter().write(list);

        try {
            org.apache.commons.io.FileUtils.writeStringToFile(output.toFile(), content);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    public static class Builder {

        protected String inputFolder = null;
        protected String outputFolder = null;
        protected String subModelsJson;

        public Builder inputFolder(String inputFolder) {
            this.inputFolder = inputFolder;
            return this;
        }

        public Builder outputFolder(String outputFolder) {
            this.outputFolder = outputFolder;
            return this;
        }

        public Builder subModelsJson(String subModelsJson) {
            this.subModelsJson = subModelsJson;
            return this;
        }

        public TaskDescriptor<CombineIeDetailedResultsTask> build() {
            TaskDescriptor<CombineIeDetailedResultsTask> taskDescriptor = new TaskDescriptor<>(CombineIeDetailedResultsTask.class);
            taskDescriptor.parameter(PARAM_INPUT_FOLDER, inputFolder);
            taskDescriptor.parameter(PARAM_OUTPUT_FOLDER, outputFolder);
            taskDescriptor.parameter(PARAM_SUB_MODELS, subModelsJson);
            return taskDescriptor;
        }
    }
}
