/*
 * Holds the options shared by readers of JSON attribute-map documents: lower-casing, delimiter,
 * attribute column names and gold column name. Each is set through a setter that returns this for
 * chaining.
 */
package com.dorsadex.nlp.uima.docparser;

import java.util.Collections;
import java.util.Set;

public abstract class BaseJsonAttributeMapDocumentReader implements DocumentReader {

    protected boolean lowerCase;
    protected String delimiter;
    protected Set<String> attributeColumns = Collections.emptySet();
    /**
     * Defaults to "goldValue", the same default as the annotator's gold column parameter.
     */
    protected String goldColumn = "goldValue";

    public BaseJsonAttributeMapDocumentReader useLowerCase() {
        this.lowerCase = true;
        return this;
    }

    public BaseJsonAttributeMapDocumentReader useDelimiter(final String delimiter) {
        this.delimiter = delimiter;
        return this;
    }

    public BaseJsonAttributeMapDocumentReader setAttributeColumns(final Set<String> attributeColumns) {
        this.attributeColumns = attributeColumns;
        return this;
    }

    public BaseJsonAttributeMapDocumentReader setGoldColumn(final String goldColumn) {
        this.goldColumn = goldColumn;
        return this;
    }

}
