/*
 * Classification variant, active only under the "execute" Spring profile. Documents are parsed
 * from the gold data path with an empty parser configuration. Each is then given a predicted label
 * from the extracted-data path by ClassificationExecutionResultsProcessor, so calculators see gold
 * and predicted labels together. After calculation, per-label.csv must exist in the output
 * directory, and every other top-level entry there is deleted.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.statistics;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParserIterator;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.statistics.AutoMLDocumentIterator;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("execute")
public class ClassificationExecutionStatisticsService extends BaseExecutionStatisticsService {

    protected static final String CLASSIFICATION_STATISTICS_FILE_NAME = "per-label.csv";

    @Override
    protected Iterator<Document> getDocumentIterator(
            StatisticsCalculationRequest request, Hypermodel model) {
        // Unlike the base class, this passes the full request parameters to the model's fixed
        // configuration to obtain the parser.
        AutoMLDocumentParser documentParser = model.getFixedConfigurationData(request.getParameters()).getAutoMlParser();
        AutoMLDocumentParserIterator parserIterator = new AutoMLDocumentParserIterator(
                documentParser, request.getGoldDataPath(), DocumentParserConfigurationData.emptyConfiguration());
        List<AutoMLProcessor> processors = new ArrayList<>();
        processors.add(new ClassificationExecutionResultsProcessor(request.getExtractedDataPath()));
        // The parser iterator is wrapped together with the processor list, and the result is the
        // iterator the base class walks.
        return new AutoMLDocumentIterator(parserIterator, processors);
    }

    @Override
    protected void cleanUpOutput(StatisticsCalculationRequest request) throws IOException {
        Path statisticsFile = Paths.get(request.getOutputPath(), CLASSIFICATION_STATISTICS_FILE_NAME);
        // A missing result file raises SdkException before anything is deleted, so the output
        // directory is left as the calculators wrote it.
        if (!statisticsFile.toFile().exists()) {
            String message = String.format("Statistics result file %s not found.", statisticsFile);
            logger.error(message);
            throw new SdkException(message);
        }
        // Files.list is not recursive and must be closed, hence try-with-resources; only top-level
        // entries are visited.
        try (Stream<Path> fileStream = Files.list(Paths.get(request.getOutputPath()))) {
            // deleteQuietly also removes whole subdirectories and ignores failures, so after this
            // only per-label.csv is meant to remain.
            fileStream
                    .filter(file -> !CLASSIFICATION_STATISTICS_FILE_NAME.equals(file.getFileName().toString()))
                    .forEach(file -> FileUtils.deleteQuietly(file.toFile()));
        }
    }
}
