/*
 * Serializable snapshot of a model result, filled either from a model result chunk or from an
 * extraction tag, that keeps its value, fold name and tab number.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.data;

import com.dorsadex.nlp.uima.types.ExtractionTagAnnotation;
import com.dorsadex.nlp.uima.types.ModelResultChunk;
import com.dorsadex.nlp.uima.util.TagUtils;

public class ModelResultChunkMetaData extends ScoredAnnotationMetaData {
    private String dataValue;
    private String foldName;
    private String tabNumber;


    public ModelResultChunkMetaData() {
        super();
    }

    public ModelResultChunkMetaData(ModelResultChunk modelResult) {
        // Built from a chunk, tabNumber stays null because the chunk supplies none.
        super(modelResult, modelResult.getName());
        this.dataValue = modelResult.getValue();
        this.foldName = modelResult.getFoldName();
    }

    public ModelResultChunkMetaData(ExtractionTagAnnotation modelResult) {
        super(modelResult, modelResult.getName());
        // From a tag, the three values are read from its "data-value", "fold-name" and "tabnumber"
        // attributes.
        this.dataValue = TagUtils.getAttributeValue(modelResult, "data-value");
        this.foldName = TagUtils.getAttributeValue(modelResult, "fold-name");
        this.tabNumber = TagUtils.getAttributeValue(modelResult, "tabnumber");
    }

    /**
     * The value accessors read and write the dataValue field.
     */
    public String getValue() {
        return dataValue;
    }

    public void setValue(String value) {
        this.dataValue = value;
    }

    public String getFoldName() {
        return foldName;
    }

    public void setFoldName(String foldName) {
        this.foldName = foldName;
    }

    public String getTabNumber() {
        return tabNumber;
    }

    public void setTabNumber(String tabNumber) {
        this.tabNumber = tabNumber;
    }
}
