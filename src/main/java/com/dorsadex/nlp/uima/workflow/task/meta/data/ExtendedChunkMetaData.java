/*
 * Serializable snapshot of an extended chunk that adds its data value to the scored-annotation
 * data.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.data;

import com.dorsadex.nlp.uima.types.ExtendedChunk;

public class ExtendedChunkMetaData extends ScoredAnnotationMetaData {
    private String dataValue;

    /**
     * The no-argument form lets Gson create instances when readMetaData rebuilds chunks from JSON.
     */
    public ExtendedChunkMetaData() {
        super();
    }

    public ExtendedChunkMetaData(ExtendedChunk annotation) {
        super(annotation);
        this.dataValue = annotation.getDataValue();
    }

    public String getDataValue() {
        return dataValue;
    }

    public void setDataValue(String dataValue) {
        this.dataValue = dataValue;
    }
}
