/*
 * Writes information-extraction output as two files in the result folder: the results JSON, and
 * the tagged text taken from the parsed IeModelResult. It then passes the document to an
 * AutoMLFieldMetaDataWriteProcessor for the metadata folder. The base class calls writeResults
 * before writeMetaData.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.result.writer.ie;

import com.dorsadex.nlp.uima.util.TrainingSetUtil;
import com.dorsadex.nlp.uima.workflow.task.extract.result.writer.ExtractionResultWriter;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLFieldMetaDataWriteProcessor;
import com.dorsadex.vds.nlp.component.IeModelResult;
import com.dorsadex.vds.nlp.util.IeModelResultUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/**
 * Used for extraction based on called Information Extraction model (IE model)
 */
public class IeExtractionResultWriter extends ExtractionResultWriter {
    public IeExtractionResultWriter(boolean productionExecution) {
        super(productionExecution);
    }

    @Override
    public void writeResults(String originalFileName, String resultsContent, Path outputFolder) {
        String fileName = TrainingSetUtil.getFileNameWithJsonExtension(originalFileName);

        // Parsing sits outside the try, so an exception thrown while parsing is not wrapped in the
        // SdkException below, and no file has been written at that point.
        IeModelResult modelResult = IeModelResultUtils.fromJson(resultsContent);
        try {
            FileUtils.write(Paths.get(outputFolder.toString(), fileName).toFile(), resultsContent,
                    StandardCharsets.UTF_8);
            // The tagged text keeps the document's own file name, while the results use the name
            // from getFileNameWithJsonExtension. If the first write fails, the second is not
            // attempted.
            FileUtils.write(Paths.get(outputFolder.toString(), originalFileName).toFile(), modelResult.getTaggedText(),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SdkException("Extraction results cannot be written for file " + originalFileName, e);
        }
    }

    @Override
    public void writeMetaData(Document document, Path writerFolder) {
        final AutoMLFieldMetaDataWriteProcessor metaDataWriteProcessor = new AutoMLFieldMetaDataWriteProcessor(writerFolder.toString());
        metaDataWriteProcessor.process(document);
    }
}
