package com.dorsadex.vds.sdk.nlp.statistics;

import com.dorsadex.vds.sdk.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.processing.DocumentReader;

import java.util.List;
import java.util.Set;

/**
 * Static entry points; every call goes through the one calculator instance below.
 */
public class StatisticsUtils {

    private static StatisticsCalculator calculator = new StatisticsCalculator();

    /**
     * Calculates statistics for provided documents.
     *
     * @param goldDocument          document containing provided gold values
     * @param extractedDocument     document returned from predictive model
     * @param postProcessedDocument document returned after post processing
     */
    public static List<TagStatistics> calculateStatistics(Document goldDocument, Document extractedDocument, Document postProcessedDocument) {
        // Passes the gold and post-processed tag union explicitly; passing null or an empty set
        // would give the same tags.
        return calculator.calculateStatistics(goldDocument, extractedDocument, postProcessedDocument, calculator.collectTags(goldDocument, postProcessedDocument));
    }

    /**
     * Calculates statistics for provided documents.
     *
     * @param goldDocument          document containing provided gold values
     * @param extractedDocument     document returned from predictive model
     * @param postProcessedDocument document returned after post processing
     * @param tagNames              set of tag names to be taken to statics
     */
    public static List<TagStatistics> calculateStatistics(Document goldDocument, Document extractedDocument, Document postProcessedDocument, Set<String> tagNames) {
        // A null or empty tagNames falls back to the gold and post-processed tag union inside the
        // calculator.
        return calculator.calculateStatistics(goldDocument, extractedDocument, postProcessedDocument, tagNames);
    }

    /**
     * Parses provided sources to documents and calculate statistics for them.
     *
     * @param goldDocumentSource          plain text in format of supported by given reader
     * @param extractedDocumentSource     plain text in format of supported by given reader
     * @param postProcessedDocumentSource plain text in format of supported by given reader
     * @param reader                      document reader used to parse provided sources into documents
     */
    public static List<TagStatistics> calculateStatistics(String goldDocumentSource, String extractedDocumentSource, String postProcessedDocumentSource, DocumentReader reader) {
        // All three sources go through the same reader, so they must share one format the reader
        // supports.
        Document goldDocument = reader.read(goldDocumentSource);
        Document extractedDocument = reader.read(extractedDocumentSource);
        Document postProcessedDocument = reader.read(postProcessedDocumentSource);
        return calculator.calculateStatistics(goldDocument, extractedDocument, postProcessedDocument, calculator.collectTags(goldDocument, postProcessedDocument));
    }

    /**
     * Parses provided sources to documents and calculate statistics for them.
     *
     * @param goldDocumentSource          plain text in format of supported by given reader
     * @param extractedDocumentSource     plain text in format of supported by given reader
     * @param postProcessedDocumentSource plain text in format of supported by given reader
     * @param reader                      document reader used to parse provided sources into documents
     * @param tagNames              set of tag names to be taken to statics
     */
    public static List<TagStatistics> calculateStatistics(String goldDocumentSource, String extractedDocumentSource, String postProcessedDocumentSource, DocumentReader reader, Set<String> tagNames) {
        Document goldDocument = reader.read(goldDocumentSource);
        Document extractedDocument = reader.read(extractedDocumentSource);
        Document postProcessedDocument = reader.read(postProcessedDocumentSource);
        // Same fallback as above: a null or empty tagNames uses the collected tag union.
        return calculator.calculateStatistics(goldDocument, extractedDocument, postProcessedDocument, tagNames);
    }
}
