/*
 * Merges per-fold evaluation output that several sub-models wrote separately into one set of
 * per-fold files. execute first scans each sub-model's folder for "folds" directories and indexes
 * the ".results.json" and ".documentResult.json" files of every fold by fold and file name. It
 * then rewrites the result lines of each fold into a single output file, relabelling each line's
 * classes with the sub-model it came from. saveCombinedDocumentResults runs last and merges the
 * document result files into the same fold output folders, using the indexes built during the
 * scan.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.task;

import com.google.common.base.Charsets;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.io.Files;
import com.dorsadex.nlp.uima.util.FileUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;
import com.dorsadex.vds.statistics.math.pr.FieldResultReader;
import com.dorsadex.vds.statistics.math.pr.FieldResultWriter;
import com.dorsadex.vds.statistics.math.pr.impl.JsonFieldResultReader;
import com.dorsadex.vds.statistics.math.pr.impl.JsonFieldResultWriter;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class CombineDetailedResultsTask extends BaseTask {

    public static final String PARAM_INPUT_FOLDER = "inputFolder";
    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    public static final String PARAM_SUB_MODELS = "subModels";

    @Parameter(PARAM_INPUT_FOLDER)
    protected String inputFolder = null;
    @Parameter(PARAM_OUTPUT_FOLDER)
    protected String outputFolder = null;
    @Parameter(PARAM_SUB_MODELS)
    protected String subModelsJson;

    /**
     * JSON implementations that saveCombinedDocumentResults uses to read each document result file
     * into a FieldResult list and to write the merged list back.
     */
    private FieldResultWriter fieldResultWriter = new JsonFieldResultWriter();
    private FieldResultReader fieldResultReader = new JsonFieldResultReader();

    @Override
    public void execute() {
        try {
            File inputFolder = new File(this.inputFolder);
            // The sub-model list fixes both the scan order and the label given to each sub-model's
            // lines when combining, so its order matters.
            List<String> subModels = GsonUtils.GSON.fromJson(subModelsJson, GsonUtils.TYPE_LIST_STRING);

            // foldFilesMap holds the result file names per fold, and detailedResultFilesMap holds,
            // per "fold/file" key, the matching files of every sub-model in sub-model order; the
            // two multimaps index document result files by file name and by fold.
            Map<String, List<String>> foldFilesMap = new HashMap<>();
            Map<String, List<File>> detailedResultFilesMap = new HashMap<>();
            ListMultimap<String, File> documentResultFiles = ArrayListMultimap.create();
            ListMultimap<String, String> foldDocumentNames = ArrayListMultimap.create();

            // Counts sub-models so that only the first one contributes result file names to
            // foldFilesMap.
            int subModelIndex = 0;
            for (String subModel : subModels) {
                Map<String, File> subDetailedResultFilesMap = new HashMap<>();
                File subModelFolder = new File(inputFolder, FileUtils.escapeFolderName(subModel));

                // findDirectory may return several "folds" directories at any depth below the
                // sub-model folder, and every child of each is treated as a fold.
                for (File foldsFolder : findDirectory(subModelFolder, "folds")) {
                    for (File foldFolder : foldsFolder.listFiles()) {
                        Collection<File> resultFiles = org.apache.commons.io.FileUtils.listFiles(
                                foldFolder,
                                new SuffixFileFilter(".results.json"),
                                HiddenFileFilter.VISIBLE);

                        List<String> resultsFileList = foldFilesMap.get(foldFolder.getName());
                        if (resultsFileList == null) {
                            resultsFileList = new ArrayList<>();
                            foldFilesMap.put(foldFolder.getName(), resultsFileList);
                        }

                        for (File resultFile : resultFiles) {
                            // Only the first sub-model's file names decide which combined files
                            // get written; names found only in later sub-models are still indexed
                            // below but never written out.
                            if (subModelIndex == 0) {
                                resultsFileList.add(resultFile.getName());
                            }
                            // Keyed by fold name and file name, so each fold keeps its own file.
                            subDetailedResultFilesMap.put(foldFolder.getName() + "/" + resultFile.getName(), resultFile);
                        }

                        Collection<File> documentResults = org.apache.commons.io.FileUtils.listFiles(
                                foldFolder,
                                new SuffixFileFilter(".documentResult.json"),
                                HiddenFileFilter.VISIBLE);

                        // Document result files are collected from every sub-model, so the same
                        // name can appear once per sub-model in foldDocumentNames and several
                        // times in documentResultFiles.
                        documentResults.forEach(documentResultFile -> {
                            documentResultFiles.put(documentResultFile.getName(), documentResultFile);
                            foldDocumentNames.put(foldFolder.getName(), documentResultFile.getName());
                        });
                    }
                }

                // Appending after each sub-model's scan keeps every key's list in sub-model order,
                // which the combining loop relies on to pair the i-th file with the i-th sub-model
                // name.
                subDetailedResultFilesMap.entrySet().forEach(resultEntry -> {
                    List<File> files = detailedResultFilesMap.get(resultEntry.getKey());
                    if (files == null) {
                        files = new ArrayList<>();
                        detailedResultFilesMap.put(resultEntry.getKey(), files);
                    }
                    files.add(resultEntry.getValue());
                });

                subModelIndex++;
            }


            File outputFolder = new File(this.outputFolder);
            // mkdir creates only the last path element and leaves an existing folder untouched, so
            // the parent of the output folder must already exist.
            outputFolder.mkdir();

            for (Map.Entry<String, List<String>> foldResultFilesEntry : foldFilesMap.entrySet()) {
                String foldName = foldResultFilesEntry.getKey();
                List<String> resultFiles = foldResultFilesEntry.getValue();

                File foldOutputFolder = new File(outputFolder, foldName);
                foldOutputFolder.mkdir();

                for (String resultFileName : resultFiles) {

                    File outputFile = new File(foldOutputFolder, resultFileName);
                    outputFile.createNewFile();

                    try (BufferedWriter writer = Files.newWriter(outputFile, Charsets.UTF_8)) {
                        // Never null here, because each name in foldFilesMap came from the first
                        // sub-model, which also stored its file under the same key.
                        List<File> resultFilesToCombine = detailedResultFilesMap.get(foldName + "/" + resultFileName);
                        for (int i = 0; i < resultFilesToCombine.size(); i++) {
                            File fileToCombine = resultFilesToCombine.get(i);
                            // The file at index i is labelled with the i-th sub-model, and this
                            // pairing holds as long as every earlier sub-model produced a file
                            // with this fold and name.
                            String subModel = subModels.get(i);

                            try (BufferedReader reader = Files.newReader(fileToCombine, Charsets.UTF_8)) {
                                String line;

                                while ((line = reader.readLine()) != null) {
                                    Map<String, String> result = GsonUtils.GSON.fromJson(line, GsonUtils.TYPE_MAP_STRING_STRING);

                                    String extractedClass = result.get("extractedClass");
                                    String goldClass = result.get("goldClass");

                                    // When both labels match, both become "S-" plus the sub-model,
                                    // so sub-model "price" turns a correct line into
                                    // "S-price"/"S-price". A line with gold "O" keeps its gold
                                    // label and gets the sub-model as its extracted class. Any
                                    // other mismatch keeps the extracted class and gets the
                                    // sub-model as its gold class.
                                    if (Objects.equals(extractedClass, goldClass)) {
                                        result.put("extractedClass", "S-" + subModel);
                                        result.put("goldClass", "S-" + subModel);
                                    } else if ("O".equals(goldClass)) {
                                        result.put("extractedClass", "S-" + subModel);
                                    } else {
                                        result.put("goldClass", "S-" + subModel);
                                    }

                                    writer.write(GsonUtils.GSON.toJson(result));
                                    writer.newLine();
                                }
                            }
                        }
                    }
                }
            }

            // Runs after all result files are written, reusing the fold folders created above and
            // creating any fold that had document results but no result files.
            saveCombinedDocumentResults(foldDocumentNames, documentResultFiles);

        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Searches depth first below file and collects every directory named name. A matching
     * directory is not searched further, and every other child, directory or not, is searched in
     * turn.
     */
    private List<File> findDirectory(File file, String name) {
        List<File> result = new ArrayList<>();

        File[] children = file.listFiles();
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion on that branch.
        if (children == null) {
            return Collections.emptyList();
        }

        for (File child : children) {
            if (child.isDirectory() && name.equals(child.getName())) {
                result.add(child);
            } else {
                result.addAll(findDirectory(child, name));
            }
        }

        return result;
    }

    /**
     * For each fold, writes one merged document result file per name by reading every file of that
     * name from all sub-models and concatenating their FieldResult lists.
     */
    private void saveCombinedDocumentResults(ListMultimap<String, String> foldDocumentNames, ListMultimap<String, File> documentResultFiles) throws IOException {
        for (String fold : foldDocumentNames.keySet()) {
            Path foldOutputFolder = Paths.get(outputFolder, fold);
            if (java.nio.file.Files.notExists(foldOutputFolder)) {
                java.nio.file.Files.createDirectory(foldOutputFolder);
            }

            for (String documentName : foldDocumentNames.get(fold)) {
                // removeAll both fetches and drops the files for a name. A name repeated in this
                // fold, or seen again in another fold, therefore gets an empty list and is written
                // only once, under whichever fold reaches it first.
                List<File> documentResults = documentResultFiles.removeAll(documentName);
                if (!documentResults.isEmpty()) {
                    List<FieldResult> list = documentResults.stream()
                            .flatMap(documentResultFile -> {
                                try {
                                    // readFileToString without a charset uses the platform default
                                    // encoding, and the IOException is rethrown as SdkException
                                    // because the lambda cannot throw a checked exception.
                                    return fieldResultReader.read(org.apache.commons.io.FileUtils.readFileToString(documentResultFile)).stream();
                                } catch (IOException e) {
                                    throw new SdkException(e);
                                }
                            })
                            .collect(Collectors.toList());

                    org.apache.commons.io.FileUtils.writeStringToFile(foldOutputFolder.resolve(documentName).toFile(), fieldResultWriter.write(list));
                }
            }
        }
    }

    public static class Builder {

        protected String inputFolder = null;
        protected String outputFolder = null;
        protected String subModelsJson = null;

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

        public TaskDescriptor<CombineDetailedResultsTask> build() {
            TaskDescriptor<CombineDetailedResultsTask> taskDescriptor = new TaskDescriptor<>(CombineDetailedResultsTask.class);
            taskDescriptor.parameter(PARAM_INPUT_FOLDER, inputFolder);
            taskDescriptor.parameter(PARAM_OUTPUT_FOLDER, outputFolder);
            taskDescriptor.parameter(PARAM_SUB_MODELS, subModelsJson);
            return taskDescriptor;
        }
    }
}
