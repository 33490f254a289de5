/*
 * Builds bootstrap statistics for a hyperparameter sensitivity experiment from per-document JSON
 * evaluation results stored fold by fold. The classification and IE methods differ only in the
 * fold folder pattern. getFoldStatistics walks folds 1 to the configured count and skips folds
 * whose folder is absent. For each remaining fold it reads every file into one ElementStatistics
 * per document, then appends that fold's bootstrap iterations from the inherited
 * getIterationsExperimentStatistics. Results of all folds are concatenated in fold order, and read
 * failures abort with SdkException.
 */
package com.dorsadex.vds.nlp.statistics.sensitivity;

import com.dorsadex.automl.statistics.pr.helper.JsonEvaluationFieldResultReader;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.util.ElementStatistics;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.nlp.component.statistics.StatisticsEvaluationType;
import com.dorsadex.vds.sdk.nlp.component.statistics.mapper.FieldResultMapper;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.ResultType;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.StatisticsField;
import com.dorsadex.vds.sdk.run.config.HyperparametersSensitivityConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class HyperparametersSensitivityStatisticsCalculator extends BaseSensitivityStatisticsCalculator<HyperparametersSensitivityConfiguration> {

    public HyperparametersSensitivityStatisticsCalculator() {
        // Nothing to do
    }

    public HyperparametersSensitivityStatisticsCalculator(Long cosequence) {
        super(cosequence);
    }

    @Override
    public String getExperimentName(Path sensitivityExperimentStatisticsFolder) {
        // Takes the last name segment of the folder path string.
        return FilenameUtils.getName(sensitivityExperimentStatisticsFolder.toString());
    }

    @Override
    public List<ExperimentStatistics> getClassificationExperimentStatistics(Path sensitivityExperimentStatisticsFolder, HyperparametersSensitivityConfiguration configuration) {
        // The %d in the suffix is filled with the 1-based fold number, e.g. fold 2 reads
        // training/work/eval/default/folds/fold2/eval/detailedResults/.
        return getFoldStatistics(sensitivityExperimentStatisticsFolder, configuration, "work/eval/default/folds/fold%d/eval/detailedResults/");
    }

    @Override
    public List<ExperimentStatistics> getIeExperimentStatistics(Path sensitivityExperimentStatisticsFolder, HyperparametersSensitivityConfiguration configuration, String fieldCode) {
        // The field code becomes a path segment before formatting, so each field has its own
        // per-fold result folders.
        return getFoldStatistics(sensitivityExperimentStatisticsFolder, configuration, "work/eval/evaluation-results/" + fieldCode + "/fold%d/");
    }

    private List<ExperimentStatistics> getFoldStatistics(Path sensitivityExperimentStatisticsFolder, HyperparametersSensitivityConfiguration configuration, String foldResultsFolderSuffix) {
        List<ExperimentStatistics> experiments = new ArrayList<>();
        for (int fold = 1; fold <= configuration.getNumberOfFolds(); fold++) {
            Path foldResultsFolder = sensitivityExperimentStatisticsFolder.resolve("training").resolve(String.format(foldResultsFolderSuffix, fold));
            // Missing folds are skipped silently, so fewer folds than configured can contribute
            // and the result may be empty.
            if (!foldResultsFolder.toFile().exists()) {
                continue;
            }
            Map<String, ElementStatistics> elementStatistics = readFoldResults(foldResultsFolder);
            List<ElementStatistics> foldElementStatistics = new ArrayList<>(elementStatistics.values());
            // Each fold is bootstrapped separately with its own test set size: its size times the
            // ratio, truncated, with a minimum of 1. For example, 45 documents at 0.3 give 13.
            int testSetSize = Math.max(1, (int) (foldElementStatistics.size() * configuration.getBootstrapTestSetRatio()));
            experiments.addAll(getIterationsExperimentStatistics(foldElementStatistics, configuration.getNumberOfBootstrapIteration(), testSetSize));
        }
        return experiments;
    }

    private Map<String, ElementStatistics> readFoldResults(Path foldResultsFolder) {
        HashMap<String, ElementStatistics> elementStatisticsMap = new HashMap<>();
        // Files are listed through AutoMlFileUtils with the inherited seed, and the stream is
        // closed by try-with-resources. An IOException from listing becomes an SdkException.
        try (Stream<Path> resultFilesPaths = AutoMlFileUtils.listFiles(foldResultsFolder, seed)) {
            resultFilesPaths
                    .forEach(resultFilePath -> {
                        // The document id is the file name with .documentResult.json removed. Each
                        // id maps to one entry, so a later file with the same id replaces the
                        // earlier one.
                        String id = FilenameUtils.getName(resultFilePath.toFile().getName()).replace(".documentResult.json", "");
                        EvaluationFieldResult result = readEvaluationFieldResult(resultFilePath.toFile());
                        StatisticsField goldField = new StatisticsField.Builder().value(result.getGoldValue()).build();
                        StatisticsField extractedField = new StatisticsField.Builder().value(result.getExtractedValue()).build();
                        // Gold and extracted values are compared value-based, and each ResultType
                        // in the returned list sets its own 0/1 flag. Several flags, including TN,
                        // can therefore be set for one document.
                        List<ResultType> resultTypes = FieldResultMapper.getResultType(goldField, extractedField, StatisticsEvaluationType.VALUE_BASED);
                        ElementStatistics elementStatistics = new ElementStatistics()
                                .setTp(resultTypes.contains(ResultType.TP) ? 1 : 0)
                                .setFp(resultTypes.contains(ResultType.FP) ? 1 : 0)
                                .setFn(resultTypes.contains(ResultType.FN) ? 1 : 0)
                                .setTn(resultTypes.contains(ResultType.TN) ? 1 : 0);
                        elementStatisticsMap.put(id, elementStatistics);
                    });
        } catch (IOException e) {
            throw new SdkException("Fold document statistics can not be read", e);
        }
        return elementStatisticsMap;
    }

    private static EvaluationFieldResult readEvaluationFieldResult(File jsonEvaluationFieldResultFile) {
        try {
            String jsonResult = FileUtils.readFileToString(jsonEvaluationFieldResultFile, StandardCharsets.UTF_8);
            JsonEvaluationFieldResultReader jsonReader = new JsonEvaluationFieldResultReader();
            // Only the first result parsed from the file is used, and any further entries are
            // ignored.
            return jsonReader.read(jsonResult).get(0);
        } catch (IOException e) {
            // This unchecked wrapper escapes the forEach lambda and ends the whole fold read.
            throw new SdkException("Document extraction result cannot be read from file " + jsonEvaluationFieldResultFile, e);
        }
    }

}
