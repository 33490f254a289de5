/*
 * Collects settings through chained calls and turns them into a CsvDocumentReadingAnnotator
 * description when getReaderDescription is called. Settings that are never set are passed as they
 * stand: null column indices and delimiter, false for lower-casing, and an empty attribute map.
 */
package com.dorsadex.nlp.uima.docparser;

import java.util.Collections;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

@Deprecated
public class CsvDocumentReader implements DocumentReader {

    private int[] columnIndices;
    private boolean lowerCase;
    private String delimiter;
    private Map<String, Integer> attributeColumns = Collections.emptyMap();

    @Override
    public AnalysisEngineDescription getReaderDescription() throws ResourceInitializationException {
        return CsvDocumentReadingAnnotator
                .getDescription(columnIndices, lowerCase, delimiter, attributeColumns);
    }

    public CsvDocumentReader readTextFromColumns(int[] columnIndices) {
        this.columnIndices = columnIndices;
        return this;
    }

    public CsvDocumentReader useLowerCase() {
        this.lowerCase = true;
        return this;
    }

    public CsvDocumentReader useDelimiter(String delimiter) {
        this.delimiter = delimiter;
        return this;
    }

    /**
     * The map is stored by reference, so changes made to it before getReaderDescription show up in
     * the description.
     */
    public CsvDocumentReader setAttributeColumns(Map<String, Integer> attributeColumns) {
        this.attributeColumns = attributeColumns;
        return this;
    }
}
