/*
 * Collects CSV reading options through chained setters, each returning this, and passes them to
 * CsvDocumentReadingAnnotator.getDescription when getReaderDescription builds the analysis engine
 * description.
 */
package com.dorsadex.nlp.uima.docparser;

import java.util.Collections;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

public class CsvDocumentReader implements DocumentReader {

    private int[] columnIndices;
    private boolean lowerCase;
    private String delimiter;
    /**
     * Starts as an empty map, so a description can be built without calling setAttributeColumns;
     * it is then serialized as an empty JSON object.
     */
    private Map<String, Integer> attributeColumns = Collections.emptyMap();

    @Override
    public AnalysisEngineDescription getReaderDescription() throws ResourceInitializationException {
        return CsvDocumentReadingAnnotator.getDescription(this.columnIndices, this.lowerCase, this.delimiter, this.attributeColumns);
    }

    public CsvDocumentReader readTextFromColumns(final int[] columns) {
        this.columnIndices = columns;
        return this;
    }

    public CsvDocumentReader useLowerCase() {
        this.lowerCase = true;
        return this;
    }

    public CsvDocumentReader useDelimiter(final String delimiter) {
        this.delimiter = delimiter;
        return this;
    }

    public CsvDocumentReader setAttributeColumns(final Map<String, Integer> attributeColumns) {
        this.attributeColumns = attributeColumns;
        return this;
    }

}
