/*
 * Groups the input files by gold class using GoldCategoryFilesMapper, and fails when the number of
 * classes exceeds a configured limit. It publishes the escaped class names, sorted, as process
 * variables. It then writes one "setByCategory.txt" listing per class folder, one global listing
 * of all paths, and a JSON map of document counts per class. The mapper is created in init, so
 * init must run before execute. Every listing receives the same optional "randomSeed" value.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.task;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.task.cv.GoldCategoryFilesMapper;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseProcessTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplitByClassTask extends BaseProcessTask {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static final String PARAM_GOLD_INDEX = "goldIndex";
    public static final String PARAM_INPUT_FOLDER = "inputFolder";
    public static final String PARAM_OUTPUT_BASE_FOLDER = "outputBaseFolder";
    public static final String PARAM_GLOBAL_FILE_NAME = "globalFileName";
    public static final String PARAM_MAX_CLASSES = "maxClasses";

    @Parameter(PARAM_INPUT_FOLDER)
    protected String inputFolder = null;

    @Parameter(PARAM_OUTPUT_BASE_FOLDER)
    protected String outputBaseFolder = null;

    @Parameter(PARAM_GOLD_INDEX)
    protected int goldIndex = 1;

    @Parameter(PARAM_GLOBAL_FILE_NAME)
    protected String globalFileName = null;

    @Parameter(PARAM_MAX_CLASSES)
    protected int maxClasses = 0;

    private GoldCategoryFilesMapper goldCategoryFilesMapper;

    @SuppressWarnings("unchecked")
    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        Long seed  = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);

        // The mapper is created only here, so calling execute without init would dereference a
        // null mapper.
        this.goldCategoryFilesMapper = new GoldCategoryFilesMapper(goldIndex, seed);
    }

    @Override
    public void execute() {
        try {
            Multimap<String, String> filesByClasses = getFilePathsByClass();

            setVarsForClasses(filesByClasses);

            writeFilesGroupedByClass(filesByClasses);

            writeGlobalFile(filesByClasses);

            writeNumberDocumentsPerClass(filesByClasses);

        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    protected ListMultimap<String, String> getFilePathsByClass() {
        ListMultimap<String, String> goldClassToFilePaths = goldCategoryFilesMapper.map(inputFolder);
        Set<String> classes = goldClassToFilePaths.keySet();

        // Example: with maxClasses 2 and classes {a, b, c}, the limit check fails and the
        // exception reports 2 and 3. Only the log line includes the class names.
        if (maxClasses > 0 && classes.size() > maxClasses) {
            if(logger.isErrorEnabled()) {
                logger.error(
                        "Training set should contain only {} different classes, but was found {} : {}",
                        maxClasses, classes.size(), String.join(", ", classes)
                );
            }
            throw new SdkException(
                    String.format(
                            "Training set should contain only %d different classes, but was found %d",
                            maxClasses, classes.size()
                    )
            );
        }

        return goldClassToFilePaths;
    }

    protected void setVarsForClasses(Multimap<String, String> filesByClasses) throws IOException {
        // Names are escaped before sorting, so the published order follows the escaped spellings.
        List<String> classes = filesByClasses.keySet().stream()
                .map(AutoMlFileUtils::escapeFolderName)
                .sorted()
                .collect(Collectors.toList());

        // The same list is stored twice: once as a list object, and once as a JSON string under
        // "classNames".
        setProcessVariable("classes", classes);

        setProcessVariable("classNames", JsonSerializationUtil.writeObjectToString(classes));
    }

    protected void writeFilesGroupedByClass(Multimap<String, String> filesByClasses) {
        for (String category : filesByClasses.keySet()) {
            // The folder name uses the same escaping as the published class list, so each folder
            // matches an entry in "classes".
            File classFolder = new File(outputBaseFolder, AutoMlFileUtils.escapeFolderName(category));
            writeSetByCategoryFile(classFolder, filesByClasses.get(category));
        }
    }

    protected void writeSetByCategoryFile(File targetFolder, Collection<String> files) {
        File setByCategoryFile = new File(targetFolder, "setByCategory.txt");
        writeFilePaths(setByCategoryFile, files);
    }

    private void writeGlobalFile(Multimap<String, String> filesByClasses) {
        // Collecting into a set writes a path only once, even when it belongs to several classes.
        Set<String> files =
                filesByClasses.asMap().values().stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet());
        // A null globalFileName makes this File constructor throw NullPointerException, which
        // execute then wraps.
        File globalFile = new File(outputBaseFolder, globalFileName);
        writeFilePaths(globalFile, files);
    }

    @SuppressWarnings("unchecked")
    private void writeFilePaths(File outputFile, Collection<String> filePaths) {
        // The seed is re-read on each call, so every listing gets the same seed.
        Long seed  = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
        try {
            AutoMlFileUtils.writeFilePaths(outputFile, filePaths, seed);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    private void writeNumberDocumentsPerClass(Multimap<String, String> filesByClasses) {
        Map<String, Integer> numberOfDocsPerClass = new HashMap<>();
        // Keys here are the raw class names, not the escaped folder names. Each value counts every
        // path in the class's list, so a class with three files maps to 3.
        filesByClasses.asMap().forEach(
                (clazz, files) -> numberOfDocsPerClass.put(clazz, files.size())
        );

        try {
            FileUtils.writeStringToFile(
                    new File(outputBaseFolder, "_number_of_documents_by_class"),
                    GsonUtils.GSON.toJson(numberOfDocsPerClass),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A failure to write the counts file is only logged, and the task still completes.
            logger.error("Error writing file {}", "_number_of_documents_by_class", e);
        }
    }


    /**
     * Collects parameter values for a TaskDescriptor. The type parameter and getTaskClass let a
     * subclass builder describe a subclass task.
     */
    public static class Builder<T extends SplitByClassTask> {
        private String inputFolder = null;
        private String outputBaseFolder = null;
        private int goldIndex = 1;
        private String globalFileName = null;
        private int maxClasses = 0;

        public Builder<T> inputFolder(String inputFolder) {
            this.inputFolder = inputFolder;
            return this;
        }

        public Builder<T> outputBaseFolder(String outputBaseFolder) {
            this.outputBaseFolder = outputBaseFolder;
            return this;
        }

        public Builder<T> goldIndex(int goldIndex) {
            this.goldIndex = goldIndex;
            return this;
        }

        public Builder<T> globalFileName(String globalFileName) {
            this.globalFileName = globalFileName;
            return this;
        }

        public Builder<T> maxClasses(int maxClasses) {
            this.maxClasses = maxClasses;
            return this;
        }

        protected Class<T> getTaskClass() {
            // Unchecked cast. A subclass builder that leaves this method alone still builds a
            // descriptor for SplitByClassTask itself.
            return (Class<T>) SplitByClassTask.class;
        }

        public TaskDescriptor<T> build() {
            TaskDescriptor<T> taskDescriptor = new TaskDescriptor<>(getTaskClass());

            taskDescriptor.parameter(PARAM_INPUT_FOLDER, inputFolder);
            taskDescriptor.parameter(PARAM_OUTPUT_BASE_FOLDER, outputBaseFolder);
            // goldIndex is passed as its decimal string, while maxClasses below is passed as a
            // boxed int.
            taskDescriptor.parameter(PARAM_GOLD_INDEX, String.valueOf(goldIndex));
            taskDescriptor.parameter(PARAM_GLOBAL_FILE_NAME, globalFileName);
            taskDescriptor.parameter(PARAM_MAX_CLASSES, maxClasses);

            return taskDescriptor;
        }
    }
}
