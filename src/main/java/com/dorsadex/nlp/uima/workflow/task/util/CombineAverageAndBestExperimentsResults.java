/*
 * Combines per-sub-model evaluation results for an experiment group. It first averages each
 * sub-model's avg-evaluation-results.txt into one file in resultDir. It then builds a
 * best-experiment label from each sub-model's best-experiment.txt, writes it to resultDir and sets
 * it as the process variable "bestExperiment". Sub-model directories are derived from the
 * modelsMap JSON list together with the experimentGroupId and workingFolder entries of params. The
 * averages are written first, so a failure in the best-experiment step still leaves that file in
 * place.
 */
package com.dorsadex.nlp.uima.workflow.task.util;

import com.google.common.base.Charsets;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.TagsStatistics;
import com.dorsadex.nlp.uima.workflow.task.BaseEngineTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * param resultDir - target dir for average results and best experiment files param modelsMap - list of submodels names
 */
public class CombineAverageAndBestExperimentsResults extends BaseEngineTask {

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
            // Any exception from either step, including unchecked ones, is rethrown as
            // SdkException.
            FileUtils.writeStringToFile(new File(resultDir, "avg-evaluation-results.txt"), result, Charsets.UTF_8);
            // selecting best experiment of all copies an writing to file
            generateBestExperiment();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void generateBestExperiment() throws IOException {
        // get parameters
        String egid = (String) params.get("experimentGroupId");
        // modelsString must be a JSON array of strings; an empty array leaves the builder empty,
        // and the substring below then throws.
        List<String> models = GsonUtils.GSON
                .fromJson(modelsString, GsonUtils.TYPE_LIST_STRING);
        // build best results string
        StringBuilder builder = new StringBuilder();
        models.forEach(subModelKey -> {
            // Sub-model directory names are the group id, a dash and the sub-model key, e.g. group
            // "g1" and key "ner" give "g1-ner".
            String submodelEgid = egid + "-" + subModelKey;
            builder.append(subModelKey)
                    .append("-")
                    .append(getBestExperiment(submodelEgid).substring(0, 8))
                    .append("_");
        });
        // Drops the trailing underscore, e.g. keys ner and pos with ids starting abcdefgh and
        // ijklmnop give "ner-abcdefgh_pos-ijklmnop".
        String bestExperiment = builder.substring(0, builder.length() - 1);
        // write results to text file and to process variable 'bestExperiment'
        FileUtils.writeStringToFile(new File(resultDir, "best-experiment.txt"), bestExperiment, Charsets.UTF_8);
        setProcessVariable("bestExperiment", bestExperiment);
    }

    private String getBestExperiment(String subModelEgid) {
        String subModelBestExperiment = null;
        String workingDir = (String) params.get("workingFolder");
        try {
            // Reads only the first line of the sub-model's best-experiment.txt, and an empty file
            // makes get(0) throw. workingDir is joined without a separator, so it must end with
            // one, e.g. "/w/g1/" leads to "/w/g1/../g1-ner/output/best-experiment.txt".
            subModelBestExperiment = FileUtils.readLines(
                    new File(workingDir + "../" + subModelEgid + "/output/" + "best-experiment.txt")).get(
                    0);
        } catch (IOException e) {
            throw new SdkException(e);
        }
        return subModelBestExperiment;
    }

    private List<String> getAvgFilePaths() {
        String egid = (String) params.get("experimentGroupId");
        String workingDir = (String) params.get("workingFolder");
        List<String> models = GsonUtils.GSON.fromJson(modelsString, GsonUtils.TYPE_LIST_STRING);
        List<String> result = new ArrayList<>();
        models.forEach(subModelKey -> {
            String subModelEgid = egid + "-" + subModelKey;
            // Paths are built for every listed sub-model without checking that the files exist.
            result.add(workingDir + "../" + subModelEgid + "/output/" + "avg-evaluation-results.txt");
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

        public TaskDescriptor<CombineAverageAndBestExperimentsResults> build() {
            TaskDescriptor<CombineAverageAndBestExperimentsResults> taskDescriptor =
                    new TaskDescriptor<>(CombineAverageAndBestExperimentsResults.class);
            taskDescriptor.parameter(PARAM_MODELS, modelsString);
            taskDescriptor.parameter(PARAM_RESULT_DIR, resultDir);
            return taskDescriptor;
        }

    }

}
