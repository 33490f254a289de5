package com.dorsadex.nlp.uima.workflow.task.util;

import com.dorsadex.ml.statistics.json.JsonRecord;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * param resultJsonDir - target dir for result results json file param modelsMap - list of submodels names
 */
public class CombineResultJsons extends BaseTask {

    private static final Logger logger = LoggerFactory.getLogger(CombineResultJsons.class);

    public static final String PARAM_RESULT_DIR = "resultJsonDir";
    public static final String PARAM_FILE_SUFFIX = "resultFileSuffix";
    public static final String PARAM_MODELS = "modelsMap";

    @Parameter(PARAM_MODELS)
    protected String modelsString;
    @Parameter(PARAM_RESULT_DIR)
    protected String resultDir;
    @Parameter(PARAM_FILE_SUFFIX)
    protected String fileSuffix = ".results.json";

    @Override
    public void execute() {
        try {
            List<String> resultDirsList = getResultJsonFolders();
            // Only the first sub-model's folds directory decides which folds and file names are
            // processed. An empty modelsMap makes get(0) throw, and if that directory is absent
            // listFiles returns null and Arrays.asList throws.
            File foldsDir = new File(resultDirsList.get(0));
            List<File> folds = Arrays.asList(foldsDir.listFiles((FileFilter) DirectoryFileFilter.INSTANCE));

            for (File fold : folds) {
                // Searched recursively below each fold directory, so result files in nested
                // folders are included.
                List<File> foldResultJsons = (List<File>) FileUtils
                        .listFiles(fold, new SuffixFileFilter(fileSuffix), TrueFileFilter.INSTANCE);

                for (File foldResultJson : foldResultJsons) {
                    combineResults(foldResultJson, fold, resultDirsList);
                }
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private List<String> getResultJsonFolders() throws Exception {
        List<String> models = GsonUtils.GSON.fromJson(modelsString, GsonUtils.TYPE_LIST_STRING);
        String egid = (String) params.get("experimentGroupId");
        String workingDir = (String) params.get("workingFolder");
        List<String> resultDirsList = new ArrayList<>();
        models.forEach(subModelKey -> {
            String subModelEgid = egid + "-" + subModelKey;
            // Example: workingFolder "/w/g1/", group "g1", key "ner" and best experiment "exp7"
            // give "/w/g1/../g1-ner/work/eval/exp7/folds/".
            resultDirsList.add(
                    workingDir + "../" + subModelEgid + "/work/eval/" + getBestExperiment(subModelEgid, workingDir)
                            + "/folds/");
        });
        return resultDirsList;
    }

    private void combineResults(File exampleFile, File fold, List<String> subModelsFolders) {
        List<File> resultsJsons = new ArrayList<>();
        // The output keeps the fold's directory name; mkdirs does nothing when the directory
        // already exists, and it runs again for every template file.
        File resultFold = new File(resultDir, fold.getName());
        resultFold.mkdirs();

        for (String subModelFolder : subModelsFolders) {
            // Files are matched by exact name across the whole folds directory of each sub-model,
            // the template sub-model included, so a name present in several folds of one sub-model
            // is gathered from each of them.
            resultsJsons.addAll(FileUtils
                    .listFiles(new File(subModelFolder), new NameFileFilter(exampleFile.getName()), TrueFileFilter.INSTANCE));
        }

        for (File resultJson : resultsJsons) {
            // Opened in append mode so that lines from every matching file accumulate in one
            // output file of that name; output left from an earlier run is extended rather than
            // replaced.
            try (BufferedWriter resultsWriter = new BufferedWriter(new FileWriter(new File(resultFold, resultJson.getName()), true))) {
                for (String token : FileUtils.readLines(resultJson)) {
                    // Each line must hold one JsonRecord; it is re-serialised with Gson, so the
                    // output reflects JsonRecord's fields rather than the original text.
                    JsonRecord tokenInfo = GsonUtils.GSON.fromJson(token, JsonRecord.class);
                    // skip tokens that are outside any tag in both extracted and gold data
                    if (!(tokenInfo.getExtractedClass().equalsIgnoreCase("o") && tokenInfo
                            .getGoldClass().equalsIgnoreCase("o"))) {
                        resultsWriter.write(GsonUtils.GSON.toJson(tokenInfo));
                        resultsWriter.newLine();
                    }
                }
            } catch (IOException e) {
                logger.error("Error occurred during json files combination", e);
                throw new SdkException(e);
            }
        }
    }

    private String getBestExperiment(String subModelEgid, String workingDir) {
        String subModelBestExperiment;
        try {
            // Uses the same lookup as CombineAverageAndBestExperimentsResults, the first line of
            // the sub-model's best-experiment.txt, but here the whole id is used as a directory
            // name instead of being shortened.
            subModelBestExperiment = FileUtils.readLines(
                    new File(workingDir + "../" + subModelEgid + "/output/" + "best-experiment.txt")).get(
                    0);
        } catch (IOException e) {
            throw new SdkException(e);
        }
        return subModelBestExperiment;
    }

    public static class Builder {
        protected String modelsString;
        protected String resultDir;
        protected String fileSuffix = ".results.json";

        public Builder modelsString(String modelsString) {
            this.modelsString = modelsString;
            return this;
        }

        public Builder resultDir(String resultDir) {
            this.resultDir = resultDir;
            return this;
        }

        public Builder fileSuffix(String fileSuffix) {
            this.fileSuffix = fileSuffix;
            return this;
        }

        public TaskDescriptor<CombineResultJsons> build() {
            TaskDescriptor<CombineResultJsons> taskDescriptor =
                    new TaskDescriptor<>(CombineResultJsons.class);
            taskDescriptor.parameter(PARAM_MODELS, modelsString);
            taskDescriptor.parameter(PARAM_RESULT_DIR, resultDir);
            taskDescriptor.parameter(PARAM_FILE_SUFFIX, fileSuffix);
            return taskDescriptor;
        }
    }
}
