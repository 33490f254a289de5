/*
 * Information-extraction variant, active only under the "execute" Spring profile. It requires a
 * "fields" JSON parameter describing the field tree and expands it to all children. It configures
 * the gold parser with those field infos and all their codes as gold fields, then adds predicted
 * fields from the extracted-data path. After calculation, value_based/per-field.csv is copied to
 * the output root, and every other top-level entry is deleted, the value_based directory included.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.statistics;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParserIterator;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.statistics.AutoMLDocumentIterator;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.statistics.StatisticsEvaluationType;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("execute")
public class IeExecutionStatisticsService extends BaseExecutionStatisticsService {

    protected static final String IE_STATISTICS_FILE_NAME = "per-field.csv";

    @Override
    protected Iterator<Document> getDocumentIterator(StatisticsCalculationRequest request, Hypermodel model) {
        AutoMLDocumentParser documentParser = model.getFixedConfigurationData(request.getParameters()).getAutoMlParser();
        // The parameter must be a String. A missing or empty value throws here, and since the base
        // class builds the iterator before initializing calculators, the run fails before any
        // statistics work.
        String fieldsJson = (String) request.getParameters().get("fields");
        if (StringUtils.isEmpty(fieldsJson)) {
            throw new IllegalArgumentException("Fields info is empty.");
        }
        // The parsed field tree is expanded with getAllChildren. Collecting the codes into a set
        // drops duplicates before they become the parser's gold fields.
        List<FieldInfo> fields = FieldInfoUtils.getAllChildren(FieldInfoJsonUtils.fromJson(fieldsJson));
        Set<String> fieldCodes = new HashSet<>(FieldInfoUtils.getAllFieldCodes(fields));
        DocumentParserConfigurationData parserConfigurationData = new DocumentParserConfigurationData.Builder()
                .fieldInfos(fields).goldFields(fieldCodes).build();
        AutoMLDocumentParserIterator parserIterator = new AutoMLDocumentParserIterator(
                documentParser, request.getGoldDataPath(), parserConfigurationData);
        List<AutoMLProcessor> processors = new ArrayList<>();
        processors.add(new IeExecutionResultsProcessor(request.getExtractedDataPath()));
        return new AutoMLDocumentIterator(parserIterator, processors);
    }

    @Override
    protected void cleanUpOutput(StatisticsCalculationRequest request) throws IOException {
        // copy per-field statistics file to root directory
        Path statisticsFile = Paths.get(request.getOutputPath(),
                StatisticsEvaluationType.VALUE_BASED.name().toLowerCase(), IE_STATISTICS_FILE_NAME);
        if (!statisticsFile.toFile().exists()) {
            String message = String.format("Statistics result file %s not found.", statisticsFile);
            logger.error(message);
            throw new SdkException(message);
        }
        Path targetFile = Paths.get(request.getOutputPath(), IE_STATISTICS_FILE_NAME);
        // Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException if per-field.csv
        // already sits in the output root, for example when an output directory is reused.
        Files.copy(statisticsFile, targetFile);

        // remove temporary files
        try (Stream<Path> fileStream = Files.list(Paths.get(request.getOutputPath()))) {
            // Only top-level entries are listed. Deleting everything except the root copy also
            // removes the value_based directory that held the original, so the copy must happen
            // first.
            fileStream
                    .filter(file -> !IE_STATISTICS_FILE_NAME.equals(file.getFileName().toString()))
                    .forEach(file -> FileUtils.deleteQuietly(file.toFile()));
        }
    }
}
