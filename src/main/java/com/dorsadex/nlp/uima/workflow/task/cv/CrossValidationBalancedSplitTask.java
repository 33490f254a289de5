/*
 * Groups the input files by gold class, splits all file entries into numFolds samples, and writes
 * each fold's test and train lists under outputBaseFolder. It can also write per-category lists,
 * each cut to that fold's train set, and a global file. Class grouping, sampling and the
 * single-class check share the ListMultimap built by getFilePathsByClass. init must run before
 * execute because it builds the mapper. Fold train files must be on disk before the per-category
 * lists are written, because those lists are filtered by reading them.
 */
package com.dorsadex.nlp.uima.workflow.task.cv;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.util.SubSampleUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dorsadex.nlp.uima.workflow.task.cv.CrossValidationConstants.FOLD_NAME_FORMAT;
import static com.dorsadex.nlp.uima.workflow.task.cv.CrossValidationConstants.TEST_SET_FILE;
import static com.dorsadex.nlp.uima.workflow.task.cv.CrossValidationConstants.TRAIN_SET_FILE;

/**
 * Splits files grouped by gold class into numFolds folds and can also write per-category and
 * global file lists.
 */
public class CrossValidationBalancedSplitTask extends CrossValidationSplitTask {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static final String
            PARAM_GOLD_INDEX = "goldIndex",
            PARAM_SAVE_SETS_BY_ANSWER = "saveByCategoryMode",
            PARAM_MAX_CLASSES = "maxClasses",
            PARAM_CHECK_FOR_SINGLE_CATEGORY = "checkForSingleCategory";

    /**
     * Passed unchanged to GoldCategoryFilesMapper in init; this class does not read it anywhere
     * else.
     */
    @Parameter(PARAM_GOLD_INDEX)
    protected int goldIndex = 1;
    @Parameter(PARAM_SAVE_SETS_BY_ANSWER)
    protected boolean saveByCategoryMode = true;
    /**
     * Checked in getFilePathsByClass before any sampling or file output, so an over-limit input
     * writes nothing.
     */
    @Parameter(PARAM_MAX_CLASSES)
    protected int maxClasses = 0;

    @Parameter(PARAM_CHECK_FOR_SINGLE_CATEGORY)
    protected boolean checkForSingleCategory = true;

    /**
     * Stays null until init runs, so calling execute without init fails at getFilePathsByClass.
     */
    private GoldCategoryFilesMapper goldCategoryFilesMapper;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
        // Gets the same randomSeed value that bootstrap sampling reads, or null when the parameter
        // is absent.
        goldCategoryFilesMapper = new GoldCategoryFilesMapper(goldIndex, seed);
    }

    @Override
    public void execute() {
        // Throws SdkException here if the class limit is exceeded, before any file is written.
        ListMultimap<String, String> goldClassToFilePaths = getFilePathsByClass();
        logger.info("GoldClassToFilePaths " + goldClassToFilePaths);

        try {
            // A file mapped to several classes appears once per class in this list.
            final List<List<String>> subSamples = selectSubSamples(new ArrayList<>(goldClassToFilePaths.values()));
            logger.info("Sub samples " + subSamples);

            // Runs before the folds are written so that files it appends to a sample reach the
            // fold files; the sample lists must be mutable.
            if (checkForSingleCategory) {
                checkForSingleCategory(subSamples, goldClassToFilePaths);
            }

            // The override below writes each fold's test file as well as its train file.
            writeTrainSubSamplesToFolds(subSamples);
            writeTestSubSamplesToFolds(subSamples);

            // Bootstrap samples need not cover every file, so per-class lists are cut to picked
            // files; the key set is copied because emptied keys drop out of the multimap.
            if (bootstrapMode) {
                Set<String> filteredFiles = new HashSet<>();
                subSamples.forEach(filteredFiles::addAll);
                for (String key : new ArrayList<>(goldClassToFilePaths.keySet())) {
                    goldClassToFilePaths.get(key).retainAll(filteredFiles);
                }
            }

            // size() counts file entries across all classes, not the number of classes.
            checkFilesCount(goldClassToFilePaths.size());

            // After bootstrap filtering, this multimap only holds files that some sample picked,
            // so the category lists leave out the rest.
            if (saveByCategoryMode) {
                writeSamplesGroupedByCategory(goldClassToFilePaths);
            }

            if (saveGlobalFile) {
                // asMap values of a ListMultimap are Lists, so this cast holds.
                List<List<String>> list = goldClassToFilePaths.asMap()
                                                              .values()
                                                              .stream()
                                                              .map(collection -> (List<String>) collection)
                                                              .collect(Collectors.toList());
                writeGlobalFile(list);
            }

        } catch (Exception e) {
            // Wraps any failure, including the IllegalArgumentException from
            // checkForSingleCategory and I/O errors, in SdkException.
            throw new SdkException(e);
        }
    }

    @Override
    protected List<List<String>> selectSubSamples(List<String> files) {
        if (bootstrapMode) {
            Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
            // A missing randomSeed gives a null seed.
            return SubSampleUtils.selectBlbSubSamples(files, numFolds, seed);
        }
        // Without bootstrap mode, the inherited split is used on the same flat list.
        return super.selectSubSamples(files);
    }

    /**
     * For each fold and each class, writes fold/escapedClass/setByCategory.txt listing that
     * class's files that are in the fold's train set.
     */
    protected void writeSamplesGroupedByCategory(Multimap<String, String> balancedFiles) {
        for (int i = 0; i < numFolds; i++) {
            // Folds are numbered from 1: i = 0 writes fold1.
            Path subFold = Paths.get(outputBaseFolder).resolve(String.format(FOLD_NAME_FORMAT, i + 1));
            for (String category : balancedFiles.keySet()) {
                try {
                    // Category names are escaped before use as folder names.
                    Path targetFolder = subFold.resolve(AutoMlFileUtils.escapeFolderName(category));
                    createFolder(targetFolder);

                    Path setFile = targetFolder.resolve("setByCategory.txt");
                    // Reads the fold's train set file, so writeTrainSubSamplesToFolds must have run
                    // first.
                    Collection<String> filesByCat = filterByTrainSet(balancedFiles.get(category), subFold);
                    Files.write(setFile, filesByCat, StandardCharsets.UTF_8, StandardOpenOption.CREATE);
                } catch (IOException e) {
                    throw new SdkException(e);
                }
            }
        }
    }

    /**
     * Sample i becomes the test set of fold i+1, and the union of every other sample becomes its
     * train set. For example, with numFolds 3 and samples [a,b], [c], [b,d], fold1 gets test a,b
     * and train c,b,d, and fold2 gets test c and train a,b,d. foldLines needs at least numFolds
     * entries.
     */
    @Override
    protected void writeTrainSubSamplesToFolds(List<List<String>> foldLines) {
        try {
            Path outputPath = Paths.get(outputBaseFolder);
            for (int i = 0; i < numFolds; i++) {
                Path targetFolder = outputPath.resolve(String.format(FOLD_NAME_FORMAT, i + 1));
                createFolder(targetFolder);

                Path testSetFile = targetFolder.resolve(TEST_SET_FILE);
                // Default open options create or truncate, so a rerun replaces the old test list.
                Files.write(testSetFile, foldLines.get(i), StandardCharsets.UTF_8);

                Path foldTrainSet = targetFolder.resolve(TRAIN_SET_FILE);
                // LinkedHashSet drops files that occur in several other samples and keeps
                // first-seen order.
                Set<String> trainFiles = new LinkedHashSet<>();
                for (int j = 0; j < numFolds; j++) {
                    if (i != j) {
                        trainFiles.addAll(foldLines.get(j));
                    }
                }
                Files.write(foldTrainSet, trainFiles, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    /**
     * Maps the input folder to class to file paths, then applies the maxClasses limit.
     */
    private ListMultimap<String, String> getFilePathsByClass() {
        ListMultimap<String, String> goldClassToFilePaths = goldCategoryFilesMapper.map(inputFolder);

        Set<String> classes = goldClassToFilePaths.keySet();
        // maxClasses of 0 or less disables the limit.
        if (maxClasses > 0 && classes.size() > maxClasses) {
            if (logger.isErrorEnabled()) {
                // The guard skips building the joined class list when error logging is off.
                logger.error("Training set should contain only {} different classes, but was found {} : {}", maxClasses,
                        classes.size(), String.join(", ", classes));
            }
            throw new SdkException(String.format(
                    "Training set should contain only %d different classes, but was found %d", maxClasses,
                    classes.size()));
        }
        return goldClassToFilePaths;
    }

    private Collection<String> filterByTrainSet(Collection<String> files, Path foldDir) throws IOException {
        // The train file is read again for every category of every fold.
        List<String> trainSet = Files.readAllLines(foldDir.resolve(TRAIN_SET_FILE));
        // Keeps the input order; contains on a List scans it for each file.
        return files.stream().filter(trainSet::contains).collect(Collectors.toList());
    }

    /**
     * A sample whose files all share one class gets the first file of another class appended, so
     * each fold holds at least two classes. Throws when only one class exists.
     */
    private void checkForSingleCategory(List<List<String>> subSamples,
                                        ListMultimap<String, String> goldClassToFilePaths) {

        // Inverted to look up the classes of each file.
        ListMultimap<String, String> invertFrom =
                Multimaps.invertFrom(goldClassToFilePaths, ArrayListMultimap.create());

        subSamples.forEach(sample -> {
            // Collects the classes of every file in the sample; a file with no class adds none.
            Set<String> categories = sample.stream()
                                           .flatMap(file -> invertFrom.get(file).stream())
                                           .collect(Collectors.toSet());
            // Only exactly one class triggers the fix; an empty sample has zero classes and stays
            // unchanged.
            if (categories.size() == 1) {
                // A seed counts as fixed only when randomSeed converts to a long.
                boolean fixedSeed = ParameterConvertionUtils.getAsLong(params.get("randomSeed"))
                                                            .orElse(null) != null;

                Set<String> classes = goldClassToFilePaths.keySet();
                if (fixedSeed) {
                    // Sorted copies make the added class the alphabetically first missing one, so
                    // a fixed seed gives the same folds on every run.
                    classes = new TreeSet<>(classes);
                    categories = new TreeSet<>(categories);
                }

                // Picks a class missing from the sample. For example, with classes {b, a, c}, a
                // sample of class b and a fixed seed, the sorted sets give a. Without a fixed
                // seed, the pick follows the multimap's key order. With only one class overall,
                // nothing is left and this throws.
                String differentCategory = CollectionUtils.subtract(classes, categories)
                                                          .stream()
                                                          .findFirst()
                                                          .orElseThrow(() -> new IllegalArgumentException(
                                                                  "Train set doesn't " + "contain different "
                                                                          + "categories."));
                // Appends that class's first listed file, so several single-class samples can get
                // the same file.
                sample.add(goldClassToFilePaths.get(differentCategory).get(0));
            }
        });
    }

    /**
     * Collects the balanced-split settings and emits them as string parameters on top of those the
     * parent builder sets.
     */
    public static class Builder
            extends CrossValidationSplitTask.Builder<CrossValidationBalancedSplitTask.Builder,
            CrossValidationBalancedSplitTask> {

        /**
         * Defaults match the task's own field defaults.
         */
        protected int goldIndex = 1;
        protected boolean saveByCategoryMode = true;
        protected int maxClasses = 0;
        protected boolean checkForSingleCategory = true;

        /**
         * Each setter returns this so calls can be chained before build.
         */
        public Builder goldIndex(int goldIndex) {
            this.goldIndex = goldIndex;
            return this;
        }

        public Builder saveByCategoryMode(boolean saveByCategoryMode) {
            this.saveByCategoryMode = saveByCategoryMode;
            return this;
        }

        public Builder maxClasses(int maxClasses) {
            this.maxClasses = maxClasses;
            return this;
        }

        public Builder checkForSingleCategory(boolean checkForSingleCategory) {
            this.checkForSingleCategory = checkForSingleCategory;
            return this;
        }

        @Override
        protected Class<CrossValidationBalancedSplitTask> getTaskClass() {
            return CrossValidationBalancedSplitTask.class;
        }

        @Override
        public TaskDescriptor<CrossValidationBalancedSplitTask> build() {
            // The parent builder's descriptor already holds the shared split parameters; the four
            // values below are added as strings, and the task reads them back into its fields.
            TaskDescriptor<CrossValidationBalancedSplitTask> taskDescriptor = super.build();
            taskDescriptor.parameter(PARAM_GOLD_INDEX, String.valueOf(goldIndex));
            taskDescriptor.parameter(PARAM_SAVE_SETS_BY_ANSWER, String.valueOf(saveByCategoryMode));
            taskDescriptor.parameter(PARAM_MAX_CLASSES, String.valueOf(maxClasses));
            taskDescriptor.parameter(PARAM_CHECK_FOR_SINGLE_CATEGORY, String.valueOf(checkForSingleCategory));
            return taskDescriptor;
        }
    }
}
