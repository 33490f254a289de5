/*
 * Turns ModelResultChunk annotations into AutoMLIeMetaData records, leaving the storage work to
 * the generic base processor.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.document.result.ModelResultChunk;
import com.dorsadex.nlp.uima.workflow.task.meta.data.AutoMLIeMetaData;

public class ModelResultChunkMetaDataWriteProcessor
        extends AutoMLBaseMetaDataWriteProcessor<AutoMLIeMetaData, ModelResultChunk> {

    public ModelResultChunkMetaDataWriteProcessor(String metaDataFolder) {
        super(ModelResultChunk.class, metaDataFolder);
        // Runs after the base constructor has set the folder and appends the class simple name as
        // a subfolder, so meta becomes meta/ModelResultChunk.
        this.metaDataFolder = this.metaDataFolder + "/" + ModelResultChunk.class.getSimpleName();
    }

    @Override
    protected AutoMLIeMetaData convertToMetaData(ModelResultChunk result) {
        // The chunk type becomes the record's name.
        return new AutoMLIeMetaData()
                .setName(result.getChunkType())
                .setBegin(result.getBegin())
                .setEnd(result.getEnd())
                .setScore(result.getScore())
                .setFoldName(result.getFoldName())
                .setDataValue(result.getDataValue());
    }
}
