/*
 * Builds a hold-out split and also groups the training files by gold category. If the test folder
 * exists, the parent split lists both folders and then the whole training folder is mapped to
 * categories. Otherwise the training folder's files are sorted by a pluggable DataSetOrder and cut
 * by holdOutTestCutOff into a training head and a test tail. If that training part holds a single
 * category, one file of another category is borrowed from the test part. Finally each category
 * gets its own folder under splitDir/fold1 with its file list, and init must run first to build
 * the category mapper.
 */
package com.dorsadex.nlp.uima.workflow.task.experiment;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.workflow.task.cv.GoldCategoryFilesMapper;
import com.dorsadex.nlp.uima.workflow.task.experiment.order.DataSetOrder;
import com.dorsadex.nlp.uima.workflow.task.experiment.order.LastModifiedDataSetOrder;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class HoldOutMultiClassSplitTask extends HoldOutSplitTask {

    public static final String PARAM_GOLD_INDEX = "goldIndex";
    public static final String PARAM_CHECK_FOR_SINGLE_CATEGORY = "checkForSingleCategory";

    /**
     * Passed to GoldCategoryFilesMapper; defaults to 1, and the builder sends it as a string.
     */
    @Parameter(PARAM_GOLD_INDEX)
    protected int goldIndex = 1;

    /**
     * Fraction of the files that goes to the test part, given as a decimal string; required only
     * when no test folder exists.
     */
    @Parameter("holdOutTestCutOff")
    protected String testCutOff;

    /**
     * Fully qualified name of a DataSetOrder with a no-argument constructor, instantiated
     * reflectively to sort the training files.
     */
    @Parameter("holdOutDsOrder")
    protected String dsOrderClass = LastModifiedDataSetOrder.class.getName();

    @Parameter("checkForSingleCategory")
    protected boolean checkForSingleCategory = true;

    /**
     * Created in init from goldIndex and the seed; execute and checkForSingleCategory both use it.
     */
    private GoldCategoryFilesMapper goldCategoryFilesMapper;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        // An absent randomSeed becomes null and is handed to the mapper as such.
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
        goldCategoryFilesMapper = new GoldCategoryFilesMapper(goldIndex, seed);
    }

    @Override
    public void execute() {
        try {
            ListMultimap<String, String> categoryFilesMap;

            // Only existence is checked, so a test path that is a plain file also takes this
            // branch.
            if (isTestSetExists()) {
                super.execute();
                categoryFilesMap = goldCategoryFilesMapper.map(trainSetDir);
            } else {
                if (StringUtils.isBlank(testCutOff)) {
                    // The catch below wraps this in SdkException.
                    throw new IllegalArgumentException("testCutOff is not provided");
                }

                List<File> trainFiles = loadTrainFiles();

                long filesSize = trainFiles.size();
                // Example: 7 files with a cut-off of "0.25" give (1 - 0.25) * 7 = 5.25, truncated
                // to 5 training files and 2 test files.
                int trainSize = getTrainSetSize(filesSize);

                // Both streams read the same sorted list, so the first trainSize files form the
                // training part and the rest form the test part, with no overlap.
                List<File> trainSetFiles = trainFiles.stream()
                        .limit(trainSize)
                        .collect(Collectors.toList());
                List<File> testSetFiles = trainFiles.stream()
                        .skip(trainSize)
                        .collect(Collectors.toList());

                categoryFilesMap = goldCategoryFilesMapper.map(trainSetFiles);

                // The check runs before writeFileSets, so a borrowed file is already in
                // trainSetFiles when trainSet.txt is written.
                if (checkForSingleCategory) {
                    checkForSingleCategory(categoryFilesMap, trainSetFiles, testSetFiles);
                }

                writeFileSets(mapFilesToAbsolutePaths(trainSetFiles), mapFilesToAbsolutePaths(testSetFiles));
            }

            // Runs in both branches, after the fold folder and its set files exist.
            writeSamplesGroupedByCategory(categoryFilesMap, getSplitDirFoldPath());

        } catch (Exception e) {
            throw new SdkException(e);
        }

    }

    protected void writeSamplesGroupedByCategory(Multimap<String, String> categoryFilesMap, Path foldDirPath) {
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);

        for (String category : categoryFilesMap.keySet()) {
            // Category names are escaped before being used as folder names; createDirectories also
            // makes missing parents and accepts an existing folder.
            Path targetFolder = foldDirPath.resolve(AutoMlFileUtils.escapeFolderName(category));
            try {
                Files.createDirectories(targetFolder);

                Path setFile = targetFolder.resolve("setByCategory.txt");
                AutoMlFileUtils.writeFilePaths(setFile.toFile(), categoryFilesMap.get(category), seed);
            } catch (IOException e) {
                throw new SdkException(e);
            }
        }
    }

    private int getTrainSetSize(long filesSize) {
        // The cast truncates toward zero; a cut-off of 1 gives 0 training files, 0 gives all of
        // them, and a cut-off above 1 gives a negative size, which Stream.limit rejects.
        return (int) ((1 - Double.parseDouble(testCutOff)) * filesSize);
    }

    private List<String> mapFilesToAbsolutePaths(List<File> files) {
        return files.stream()
                .map(File::getAbsolutePath)
                .collect(Collectors.toList());
    }

    private boolean isTestSetExists() {
        return Paths.get(testSetDir).toFile().exists();
    }

    private List<File> loadTrainFiles() {
        Path trainDirPath = Paths.get(trainSetDir);

        // Checked before listing so that a missing or non-directory path fails with a clear
        // message.
        if (!trainDirPath.toFile().isDirectory()) {
            throw new SdkException(new IllegalArgumentException("Train path is not directory: " + trainSetDir));
        }

        DataSetOrder dsComparator = getDataSetComparator();
        // Files.list is not recursive: only regular files directly in the folder are kept, and the
        // try-with-resources closes the directory stream.
        try (Stream<Path> fileStream = Files.list(trainDirPath)) {
            return fileStream
                    .filter(p -> p.toFile().isFile())
                    .map(Path::toFile)
                    .sorted(dsComparator)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    private void checkForSingleCategory(ListMultimap<String, String> categoryFilesMap,
                                        List<File> trainSetFilesList,
                                        List<File> testSetFilesList) {

        Set<String> trainingSetClasses = categoryFilesMap.keySet();

        // Only a single-category training part triggers the borrow; an empty or multi-category
        // part is left as it is.
        if (trainingSetClasses.size() == 1) {
            ListMultimap<String, String> testMap = goldCategoryFilesMapper.map(testSetFilesList);

            Set<String> testClasses = testMap.keySet();

            // With a seed set, both sets become sorted TreeSets, so the category picked is the
            // smallest by string order and does not depend on the multimap's key order.
            boolean fixedSeed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null) != null;
            if (fixedSeed) {
                trainingSetClasses = new TreeSet<>(trainingSetClasses);
                testClasses = new TreeSet<>(testClasses);
            }

            // Example: training holds only {spam} and test holds {ham, spam}; the subtraction
            // leaves {ham}, which is picked. If the test part adds no new category, the task
            // fails.
            String differentCategory = CollectionUtils.subtract(testClasses, trainingSetClasses).stream()
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Test set doesn't contain different categories."));

            // Takes the first file of that category in the test mapping's list order.
            String differentFile = testMap.get(differentCategory).get(0);
            categoryFilesMap.put(differentCategory, differentFile);

            // Changes the caller's list, so the borrowed path is written into trainSet.txt.
            trainSetFilesList.add(new File(differentFile));
        }

    }

    private DataSetOrder getDataSetComparator() {
        try {
            // A class that is not a DataSetOrder throws ClassCastException, which is not caught
            // here; the catch in execute wraps it.
            return (DataSetOrder) Class.forName(dsOrderClass)
                    .newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new SdkException(e);
        }
    }

    public static class Builder extends HoldOutSplitTask.Builder {

        protected int goldIndex = 1;
        protected String testCutOff;
        protected String dsOrderClass;
        protected boolean checkForSingleCategory = true;

        public HoldOutMultiClassSplitTask.Builder goldIndex(int goldIndex) {
            this.goldIndex = goldIndex;
            return this;
        }

        public HoldOutMultiClassSplitTask.Builder testCutOff(String testCutOff) {
            this.testCutOff = testCutOff;
            return this;
        }

        public HoldOutMultiClassSplitTask.Builder dsOrderClass(String dsOrderClass) {
            this.dsOrderClass = dsOrderClass;
            return this;
        }

        public HoldOutMultiClassSplitTask.Builder checkForSingleCategory(boolean checkForSingleCategory) {
            this.checkForSingleCategory = checkForSingleCategory;
            return this;
        }

        @Override
        public TaskDescriptor<HoldOutMultiClassSplitTask> build() {
            // Builds its own descriptor instead of calling the parent build, so the three base
            // parameters are repeated here.
            TaskDescriptor<HoldOutMultiClassSplitTask> taskDescriptor = new TaskDescriptor<>(HoldOutMultiClassSplitTask.class);
            taskDescriptor.parameter("trainSetDir", trainSetDir);
            taskDescriptor.parameter("testSetDir", testSetDir);
            taskDescriptor.parameter("splitDir", splitDir);
            taskDescriptor.parameter(PARAM_GOLD_INDEX, String.valueOf(goldIndex));
            taskDescriptor.parameter("holdOutTestCutOff", testCutOff);
            // Stays null unless dsOrderClass was called on this builder.
            taskDescriptor.parameter("holdOutDsOrder", dsOrderClass);
            taskDescriptor.parameter(PARAM_CHECK_FOR_SINGLE_CATEGORY, String.valueOf(checkForSingleCategory));
            return taskDescriptor;
        }
    }

}
