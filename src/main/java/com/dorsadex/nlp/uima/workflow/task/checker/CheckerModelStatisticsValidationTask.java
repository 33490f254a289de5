/*
 * Decides whether a checker model's evaluation results are good enough, and publishes the verdict
 * as a per-field process variable. execute first resolves the precision threshold from the field's
 * properties into a field. checkStatistics then reads that field, so the threshold must be set
 * before the check runs. The check takes the "correct" tag row from the averaged evaluation
 * results and needs both a high enough precision and a positive correct count.
 */
package com.dorsadex.nlp.uima.workflow.task.checker;

import com.dorsadex.nlp.uima.util.TagStatisticsDto;
import com.dorsadex.nlp.uima.util.TagsStatistics;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseProcessTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.util.ProcessVariableUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckerModelStatisticsValidationTask extends BaseProcessTask {

    private static final Logger logger = LoggerFactory.getLogger(CheckerModelStatisticsValidationTask.class);

    private static final String PARAM_FIELD = "fieldInfo";
    private static final String PARAM_EVALUATION_RESULTS_FILE = "evaluationResultsFile";

    @Parameter(value = PARAM_FIELD)
    private FieldInfo fieldInfo;

    @Parameter(value = PARAM_EVALUATION_RESULTS_FILE)
    private String evaluationResultsFile;

    /**
     * Set on each execute call: 0.85 when the field has no properties map, or when no double is
     * returned for the checkerModelPrecisionThreshold key.
     */
    private Double correctPrecisionThreshold;

    @Override
    public void execute() {
        Map<String, String> properties = fieldInfo.getProperties();

        correctPrecisionThreshold = properties == null ?
                Double.valueOf(0.85) :
                ParameterConvertionUtils.getAsDouble(properties.get("checkerModelPrecisionThreshold"))
                        .orElse(Double.valueOf(0.85));

        boolean passed = checkStatistics(Paths.get(evaluationResultsFile));
        // The key joins the field code with checkerModelSuccess, so each field gets its own
        // verdict.
        setProcessVariable(ProcessVariableUtil.join(fieldInfo.getCode(), "checkerModelSuccess"), passed);
        logger.info("Checker model precision for fieldInfo {} passed threshold {} {}", fieldInfo, correctPrecisionThreshold, passed);
    }

    private boolean checkStatistics(Path statsPath) {
        // A missing results file counts as a failed check, not an error.
        if (!statsPath.toFile().exists()) {
            return false;
        }

        try {
            List<TagStatisticsDto> statistics = TagsStatistics.parseAverageEvaluationResults(statsPath.toFile());
            // Only the first row tagged "correct" is used; rows for other tags are ignored.
            Optional<TagStatisticsDto> tagStatistics =
                    statistics.stream().filter(tag -> "correct".equals(tag.getTag())).findFirst();

            // Example with threshold 0.85: precision 0.9 with 12 correct passes, and precision
            // exactly 0.85 also passes. Precision 0.9 with 0 correct fails.
            return tagStatistics.isPresent() &&
                    tagStatistics.get().getPrecision() >= correctPrecisionThreshold &&
                    tagStatistics.get().getCorrect() > 0;
        } catch (IOException e) {
            // A parse failure makes execute fail instead of publishing false.
            throw new UncheckedIOException(e);
        }
    }

    public static class Descriptor extends TaskDescriptor<CheckerModelStatisticsValidationTask> {

        public Descriptor() {
            super(CheckerModelStatisticsValidationTask.class);
        }

        public Descriptor field(FieldInfo field) {
            parameter(PARAM_FIELD, field);
            return this;
        }

        public Descriptor evaluationResultsFile(String evaluationResultsFile) {
            parameter(PARAM_EVALUATION_RESULTS_FILE, evaluationResultsFile);
            return this;
        }
    }
}
