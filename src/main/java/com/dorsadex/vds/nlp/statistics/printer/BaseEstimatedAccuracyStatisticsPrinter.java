/*
 * Base for statistics printers that turn evaluation document results into estimated-accuracy
 * statistics: printStatistics builds an EvaluationStatistics from the list and saves it under the
 * given path. A failed save is logged and rethrown as SdkException, so callers see an unchecked
 * exception. Subclasses bind the result type D.
 */
package com.dorsadex.vds.nlp.statistics.printer;

import com.dorsadex.automl.statistics.pr.EvaluationStatistics;
import com.dorsadex.automl.statistics.pr.model.EvaluationDocumentResult;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.statistics.DocumentResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.printer.StatisticsPrinter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseEstimatedAccuracyStatisticsPrinter<D extends DocumentResult> implements StatisticsPrinter<D> {

    public static final String ACCURACY_AR_CHART_FILE_NAME = "accuracy-rate-chart.csv";

    private static final Logger logger = LoggerFactory.getLogger(BaseEstimatedAccuracyStatisticsPrinter.class);

    public void printStatistics(List<EvaluationDocumentResult> results, Path outputPath) {
        EvaluationStatistics estimatedStatistics = new EvaluationStatistics(results);
        try {
            estimatedStatistics.save(outputPath);
        } catch (IOException e) {
            logger.error("Could not Estimated Accuracy Statistics.", e);
            throw new SdkException("Could not Estimated Accuracy Statistics.", e);
        }
    }
}
