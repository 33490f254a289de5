/*
 * Reads every visible file ending in ".documentResult.json" under the input folder, descending
 * into visible subfolders, and parses each one into per-field evaluation results. The results from
 * all documents are grouped by field name, and each field's group is averaged into one statistics
 * row. The rows are written as a CSV file into an output folder that is deleted and recreated
 * first. If the input folder is missing, the task returns without touching the output, and any
 * failure is rethrown as an SdkException.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.task;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.dorsadex.automl.statistics.pr.helper.JsonEvaluationFieldResultReader;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.util.TagStatisticsDto;
import com.dorsadex.nlp.uima.util.TagsStatistics;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class CalculateFieldResultsTask extends BaseTask {

    public static final String PARAM_INPUT_FOLDER = "inputFolder";
    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    public static final String PARAM_OUTPUT_FILE_NAME = "outputFileName";
    @Parameter(PARAM_INPUT_FOLDER)
    protected String inputFolder = null;
    @Parameter(PARAM_OUTPUT_FOLDER)
    protected String outputFolder = null;
    @Parameter(PARAM_OUTPUT_FILE_NAME)
    private String outputFileName = "evaluation-results.txt";

    /**
     * One reader instance is reused for every input file.
     */
    private JsonEvaluationFieldResultReader fieldResultReader = new JsonEvaluationFieldResultReader();

    @Override
    public void execute() {

        try {
            File inputDir = new File(inputFolder);
            // A missing input folder is not an error, and the output folder is left exactly as it
            // was.
            if (!inputDir.exists()) {
                return;
            }

            Multimap<String, EvaluationFieldResult> fieldNameToEvaluationResults = loadFieldResults();

            List<TagStatisticsDto> aggregated = fieldNameToEvaluationResults.keySet().stream()
                    .map(field -> {
                        // One TagsStatistics is built from all results that share this field name,
                        // across every document.
                        TagsStatistics tagsStatistics = new TagsStatistics(fieldNameToEvaluationResults.get(field));
                        // calculate averages for these statistic to generate single line for field evaluation results
                        return TagStatisticsDto.average(tagsStatistics.getStatistics(), field);
                    }).collect(Collectors.toList());

            writeAggregatedStatistics(aggregated);

        } catch (Exception e) {
            // Checked and unchecked failures are both wrapped, so callers see only SdkException.
            throw new SdkException(e);
        }
    }

    private Multimap<String, EvaluationFieldResult> loadFieldResults() throws IOException {
        Multimap<String, EvaluationFieldResult> fieldResultsMap = ArrayListMultimap.create();

        // The third argument is the directory filter, so the listing recurses into non-hidden
        // subdirectories.
        Collection<File> files = FileUtils.listFiles(new File(inputFolder), new SuffixFileFilter(".documentResult.json"), HiddenFileFilter.VISIBLE);

        for (File file : files) {
            // Each file is read whole as UTF-8. The multimap keeps every entry, so if two
            // documents each report field "date", the key "date" holds two results.
            fieldResultReader.read(FileUtils.readFileToString(file, StandardCharsets.UTF_8))
                    .forEach(fieldResult -> fieldResultsMap.put(fieldResult.getName(), fieldResult));
        }

        return fieldResultsMap;
    }

    private void writeAggregatedStatistics(List<TagStatisticsDto> tagStatistics) throws IOException {
        Path outputPath = Paths.get(outputFolder);

        // The output folder is wiped before writing, so any files already in it are lost.
        AutoMlFileUtils.deleteFolderIfExists(outputPath.toFile());
        // Also creates any missing parent directories.
        Files.createDirectories(outputPath);

        TagsStatistics.writeCSV(outputPath.resolve(outputFileName).toFile(), tagStatistics);
    }


    /**
     * Builds the task descriptor. The parameter override narrows the return type so that chained
     * setter calls keep the Descriptor type.
     */
    public static class Descriptor extends TaskDescriptor<CalculateFieldResultsTask> {
        public Descriptor() {
            super(CalculateFieldResultsTask.class);
        }

        @Override
        public Descriptor parameter(String name, Object value) {
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor inputFolder(String inputFolder) {
            return parameter(PARAM_INPUT_FOLDER, inputFolder);
        }

        public Descriptor outputFolder(String outputFolder) {
            return parameter(PARAM_OUTPUT_FOLDER, outputFolder);
        }

        public Descriptor outputFileName(String outputFileName) {
            return parameter(PARAM_OUTPUT_FILE_NAME, outputFileName);
        }
    }

}
