/*
 * Builds a single "fold1" split from existing train and test directories instead of sampling one.
 * Absolute paths of the regular files are listed into trainSet.txt and testSet.txt under both
 * splitDir and splitPreDir. The training files are then grouped by the gold class read from each
 * document, and each group is written to per-class setByCategory.txt files. The two class names
 * are then published as positiveClass and negativeClass.
 */
package com.dorsadex.nlp.uima.workflow.task.experiment;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.dorsadex.nlp.uima.docparser.CsvGoldValueExtractor;
import com.dorsadex.nlp.uima.docparser.ReaderUtils;
import com.dorsadex.nlp.uima.util.FileUtils;
import com.dorsadex.nlp.uima.workflow.task.BaseEngineTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PrepareSplitForTrainAndTestSets extends BaseEngineTask {

    @Parameter("trainSetDir")
    private String trainSetDir;
    @Parameter("testSetDir")
    private String testSetDir;
    @Parameter("splitPreDir")
    private String splitPreDir;
    @Parameter("splitDir")
    private String splitDir;
    @Parameter("splitByClassDir")
    private String splitByClassDir;

    @Override
    public void execute() {
        try {

            // createDirectories also creates missing parents, so splitDir itself need not exist
            // beforehand.
            Path foldDirPath = Paths.get(splitDir, "fold1");
            if (!Files.exists(foldDirPath)) {
                Files.createDirectories(foldDirPath);
            }
            List<String> trainSetFilesList;
            // Files.list is not recursive and gives no set order, so subfolders are skipped and
            // the line order in the written lists can vary between runs. A missing directory
            // throws, which ends up as an SdkException.
            try (Stream<Path> trainFileStream = Files.list(Paths.get(trainSetDir))) {
                trainSetFilesList = trainFileStream.filter(Files::isRegularFile)
                        .map(filePath -> filePath.toAbsolutePath().toString())
                        .collect(Collectors.toList());
            }
            // Files.write with default options truncates an existing file, so a rerun replaces the
            // lists rather than appending to them.
            Files.write(foldDirPath.resolve("trainSet.txt"), trainSetFilesList);
            List<String> testSetFilesList;
            try (Stream<Path> testFileStream = Files.list(Paths.get(testSetDir))) {
                testSetFilesList = testFileStream.filter(Files::isRegularFile)
                        .map(filePath -> filePath.toAbsolutePath().toString())
                        .collect(Collectors.toList());
            }
            Files.write(foldDirPath.resolve("testSet.txt"), testSetFilesList);
            // This runs before splitPreDir is handled, so a class-count failure here leaves
            // splitPreDir unwritten.
            writeFilesByCategory(foldDirPath, trainSetFilesList);

            Path preFoldDirPath = Paths.get(splitPreDir, "fold1");
            if (!Files.exists(preFoldDirPath)) {
                Files.createDirectories(preFoldDirPath);
            }

            Files.write(preFoldDirPath.resolve("trainSet.txt"), trainSetFilesList);
            Files.write(preFoldDirPath.resolve("testSet.txt"), testSetFilesList);
            // This second call parses every training document again and rewrites the same
            // splitByClassDir files. It also sets the class process variables a second time, with
            // the same values.
            writeFilesByCategory(preFoldDirPath, trainSetFilesList);

        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Creates folders for different classes from training set
     * and distributes files accordingly
     *
     * @param basePath          folder in which the class folders are created
     * @param trainSetFilesList paths of the training set files
     */
    protected void writeFilesByCategory(Path basePath, List<String> trainSetFilesList) throws Exception {
        // ArrayListMultimap keeps the files of each class in list order.
        Multimap<String, String> filesByClasses = ArrayListMultimap.create();
        for (String file : trainSetFilesList) {
            String goldClass = getGoldClass(file);
            filesByClasses.put(goldClass, file);
        }
        for (String category : filesByClasses.keySet()) {
            // Escaping turns the class value into a folder name, and the same name is used under
            // basePath and under splitByClassDir.
            String classSubFolder = FileUtils.escapeFolderName(category);

            Path classDir = basePath.resolve(classSubFolder);
            Files.createDirectories(classDir);
            Path setFilePath = classDir.resolve("setByCategory.txt");
            // setByCategory.txt holds the absolute paths of that class's training files, one per
            // line.
            Files.write(setFilePath, filesByClasses.get(category));

            // splitByClassDir is shared by both calls rather than nested under basePath.
            Path splitByFileClassDir = Paths.get(this.splitByClassDir, classSubFolder);
            Files.createDirectories(splitByFileClassDir);
            Files.write(splitByFileClassDir.resolve("setByCategory.txt"), filesByClasses.get(category));
        }

        // The class check runs only after all per-class files are written, so those files remain
        // even when it throws.
        setVarsForCategories(filesByClasses);
    }

    // Gold class is read from the document text with the CSV gold value extractor.
    private String getGoldClass(String file) throws Exception {
        String documentText = ReaderUtils.getDocumentText(new File(file));
        // The gold value is taken from index 1 of the CSV document text.
        int goldIndex = 1;
        CsvGoldValueExtractor goldValueExtractor = new CsvGoldValueExtractor();
        return goldValueExtractor.getGoldValue(documentText, goldIndex);
    }

    protected void setVarsForCategories(Multimap<String, String> filesByCategory) {
        // Sorting makes the assignment repeatable. For classes "yes" and "no" the sorted list is
        // [no, yes], so positiveClass is "no" and negativeClass is "yes".
        List<String> classes = filesByCategory.keySet().stream().sorted().collect(Collectors.toList());
        // One class or three or more classes all fail here, and execute wraps the exception in an
        // SdkException.
        if (classes.size() != 2) {
            throw new IllegalArgumentException("Must be exactly 2 classes, but " + classes.size() + " found: " + classes);
        }
        setProcessVariable("positiveClass", classes.get(0));
        setProcessVariable("negativeClass", classes.get(1));
    }

    public static class Builder {
        private String trainSetDir;
        private String testSetDir;
        private String splitPreDir;
        private String splitDir;
        private String splitByClassDir;

        public Builder trainSetDir(String trainSetDir) {
            this.trainSetDir = trainSetDir;
            return this;
        }

        public Builder testSetDir(String testSetDir) {
            this.testSetDir = testSetDir;
            return this;
        }

        public Builder splitPreDir(String splitPreDir) {
            this.splitPreDir = splitPreDir;
            return this;
        }

        public Builder splitDir(String splitDir) {
            this.splitDir = splitDir;
            return this;
        }

        public Builder splitByClassDir(String splitByClassDir) {
            this.splitByClassDir = splitByClassDir;
            return this;
        }

        public TaskDescriptor<PrepareSplitForTrainAndTestSets> build() {
            TaskDescriptor<PrepareSplitForTrainAndTestSets> taskDescriptor = new TaskDescriptor<>(PrepareSplitForTrainAndTestSets.class);
            taskDescriptor.parameter("trainSetDir", trainSetDir);
            taskDescriptor.parameter("testSetDir", testSetDir);
            taskDescriptor.parameter("splitPreDir", splitPreDir);
            taskDescriptor.parameter("splitDir", splitDir);
            taskDescriptor.parameter("splitByClassDir", splitByClassDir);
            return taskDescriptor;
        }
    }

}
