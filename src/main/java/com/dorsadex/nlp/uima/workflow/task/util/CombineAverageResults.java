/*
 * Averages the tag statistics of the sub-models listed in modelsMap and writes the result to
 * resultDir as avg-evaluation-results.txt. It looks for each sub-model's averages under the
 * current working folder, at output/model/<key>/avg-evaluation-results.txt, and leaves out any
 * sub-model whose file is absent.
 */
package com.dorsadex.nlp.uima.workflow.task.util;

import com.google.common.base.Charsets;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.TagsStatistics;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * param resultDir - target dir for average results file
 * param modelsMap - list of submodels names
 */
public class CombineAverageResults extends BaseTask {

    public static final String PARAM_RESULT_DIR = "resultDir";
    public static final String PARAM_MODELS = "modelsMap";

    @Parameter(PARAM_MODELS)
    protected String modelsString;
    @Parameter(PARAM_RESULT_DIR)
    protected String resultDir;

    @Override
    public void execute() {
        try {
            List<String> avgFilesList = getAvgFilePaths();
            List<File> files = avgFilesList.stream().map(File::new).collect(Collectors.toList());
            String result = TagsStatistics.calculateAverageTagsStatisticsCSV(files);
            // Any failure, including one while reading or parsing an input file, is rethrown as
            // SdkException.
            FileUtils.writeStringToFile(new File(resultDir, "avg-evaluation-results.txt"), result, Charsets.UTF_8);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Protected so subclasses can override the lookup. workingFolder comes from params and must
     * end with a separator, because it is joined by plain string concatenation.
     */
    protected List<String> getAvgFilePaths() {
        String workingDir = (String) params.get("workingFolder");
        List<String> models = GsonUtils.GSON.fromJson(modelsString, GsonUtils.TYPE_LIST_STRING);
        List<String> result = new ArrayList<>();
        models.forEach(subModelKey -> {
            // Example: workingFolder "/w/" and key "ner" give
            // "/w/output/model/ner/avg-evaluation-results.txt".
            Path resultsPath = Paths.get(workingDir + "output/model/" + subModelKey + "/" + "avg-evaluation-results.txt");
            // Missing files are skipped silently, so if none exist the list handed to
            // TagsStatistics is empty.
            if (Files.exists(resultsPath)) {
                result.add(resultsPath.toString());
            }
        });
        return result;
    }

    public static class Builder {
        protected String modelsString;
        protected String resultDir;

        public Builder modelsString(String modelsString) {
            this.modelsString = modelsString;
            return this;
        }

        public Builder resultDir(String resultDir) {
            this.resultDir = resultDir;
            return this;
        }

        public TaskDescriptor<CombineAverageResults> build() {
            TaskDescriptor<CombineAverageResults> taskDescriptor =
                    new TaskDescriptor<>(CombineAverageResults.class);
            taskDescriptor.parameter(PARAM_MODELS, modelsString);
            taskDescriptor.parameter(PARAM_RESULT_DIR, resultDir);
            return taskDescriptor;
        }
    }
}
