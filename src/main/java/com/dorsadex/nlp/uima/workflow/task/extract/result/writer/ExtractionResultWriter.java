/*
 * Writes a document's extraction output and its metadata, and does nothing when the writer was
 * built for production execution. The base method works out the file name and the target folders,
 * then calls the subclass's writeResults followed by writeMetaData, so a subclass only supplies
 * how each of the two is written.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.result.writer;

import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Base class for extract result writers
 */
public abstract class ExtractionResultWriter {
    private boolean productionExecution;

    public ExtractionResultWriter(boolean productionExecution) {
        this.productionExecution = productionExecution;
    }

    public void writeExtractionResults(Document document, String resultsContent,
                                       ExtractionWriterConfiguration writerConfiguration) {
        if (!productionExecution) {
            final String documentId = document.getId();
            // Keeps only the last path element of the document id, e.g. "in/batch1/report.pdf"
            // becomes "report.pdf".
            final String originalFileName = Paths.get(documentId).getFileName().toString();

            writeResults(originalFileName, resultsContent, writerConfiguration.getResultFolder());
            writeMetaData(document, writerConfiguration.getMetadataFolder());
        }
    }

    protected abstract void writeResults(String originalFileName, String resultsContent, Path outputFolder);

    protected abstract void writeMetaData(Document document, Path writeFolder);
}
