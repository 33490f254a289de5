/*
 * Writes classification extraction output. The results text goes unchanged to a file in the result
 * folder, and the document's metadata is handed to an AutoMLLabelMetaDataWriteProcessor created
 * for the metadata folder. Both methods are reached through the base class's
 * writeExtractionResults, which writes the results first.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.result.writer.classification;

import com.dorsadex.nlp.uima.util.TrainingSetUtil;
import com.dorsadex.nlp.uima.workflow.task.extract.result.writer.ExtractionResultWriter;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLLabelMetaDataWriteProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/**
 * Used for extraction based on the classification information
 */
public class ClassificationExtractionResultWriter extends ExtractionResultWriter {
    public ClassificationExtractionResultWriter(boolean productionExecution) {
        super(productionExecution);
    }

    @Override
    public void writeResults(String originalFileName, String resultsContent, Path outputFolder) {
        // The output name is whatever TrainingSetUtil.getFileNameWithJsonExtension returns for the
        // document's bare file name.
        String fileName = TrainingSetUtil.getFileNameWithJsonExtension(originalFileName);

        try {
            FileUtils.write(Paths.get(outputFolder.toString(), fileName).toFile(), resultsContent,
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            // I/O failures are rethrown unchecked with the file name attached, so the base class
            // never reaches writeMetaData for this document.
            throw new SdkException("Extraction results cannot be written for file " + originalFileName, e);
        }
    }

    @Override
    public void writeMetaData(Document document, Path writeFolder) {
        final AutoMLLabelMetaDataWriteProcessor autoMLLabelMetaDataWriteProcessor =
                new AutoMLLabelMetaDataWriteProcessor(writeFolder.toString());
        autoMLLabelMetaDataWriteProcessor.process(document);
    }
}
