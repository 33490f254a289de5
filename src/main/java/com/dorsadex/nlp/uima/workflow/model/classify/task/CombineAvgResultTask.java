/*
 * Collects every visible file named avg-evaluation-results.txt under the input folder and parses
 * each one. It averages each file's rows into one statistics entry, labelled with a tag name from
 * a JSON folder mapping, and writes all entries as CSV to a file of the same name in the output
 * folder. A missing input folder makes the task do nothing, and any exception is rethrown wrapped
 * in SdkException. The nested Builder turns the three settings into a TaskDescriptor.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.task;

import com.google.common.io.Files;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.TagStatisticsDto;
import com.dorsadex.nlp.uima.util.TagsStatistics;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;

public class CombineAvgResultTask extends BaseTask {

    public static final String PARAM_INPUT_FOLDER = "inputFolder";
    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    public static final String PARAM_FOLDERS_MAPPING = "foldersMapping";

    @Parameter(PARAM_INPUT_FOLDER)
    protected String inputFolder = null;

    @Parameter(PARAM_OUTPUT_FOLDER)
    protected String outputFolder = null;

    @Parameter(PARAM_FOLDERS_MAPPING)
    protected String folderMappingJson = null;

    @Override
    public void execute() {
        try {
            File inputDir = new File(inputFolder);
            if(!inputDir.exists()) {
                // Returns without creating any output file, so later steps find no result file
                // rather than an empty one.
                return;
            }
            // The directory filter makes the search recurse into visible subdirectories only, so
            // files under hidden directories are skipped.
            Collection<File> resultFile = FileUtils.listFiles(inputDir, new NameFileFilter("avg-evaluation-results.txt"), HiddenFileFilter.VISIBLE);
            List<TagStatisticsDto> results = new ArrayList<>();
            // Maps a directory name to the tag name that labels that directory's averaged result.
            Map<String, String> folderMapping = GsonUtils.GSON.fromJson(folderMappingJson, GsonUtils.TYPE_MAP_STRING_STRING);
            for (File file : resultFile) {
                // The key is the name of the file's grandparent directory, e.g.
                // .../modelA/eval/avg-evaluation-results.txt looks up "modelA"; a name missing
                // from the mapping gives a null tag name.
                String tagName = folderMapping.get(file.getParentFile().getParentFile().getName());
                List<TagStatisticsDto> statisticsList = TagsStatistics.parseAverageEvaluationResults(file);
                // Each input file adds exactly one averaged entry, in the order the files were
                // listed.
                results.add(TagStatisticsDto.average(statisticsList, tagName));
            }
            File outputFile = new File(outputFolder, "avg-evaluation-results.txt");
            // Creates any missing directories above the output file, including the output folder
            // itself.
            Files.createParentDirs(outputFile);
            outputFile.createNewFile();
            TagsStatistics.writeCSV(outputFile, results);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    public static class Builder {


        protected String inputFolder = null;
        protected String outputFolder = null;
        protected String folderMappingJson = null;

        public Builder inputFolder(String inputFolder) {
            this.inputFolder = inputFolder;
            return this;
        }

        public Builder outputFolder(String outputFolder) {
            this.outputFolder = outputFolder;
            return this;
        }

        public Builder folderMappingJson(String folderMappingJson) {
            this.folderMappingJson = folderMappingJson;
            return this;
        }

        public TaskDescriptor<CombineAvgResultTask> build() {
            TaskDescriptor<CombineAvgResultTask> taskDescriptor = new TaskDescriptor<>(CombineAvgResultTask.class);
            taskDescriptor.parameter(PARAM_INPUT_FOLDER, inputFolder);
            taskDescriptor.parameter(PARAM_OUTPUT_FOLDER, outputFolder);
            taskDescriptor.parameter(PARAM_FOLDERS_MAPPING, folderMappingJson);
            return taskDescriptor;
        }
    }
}
