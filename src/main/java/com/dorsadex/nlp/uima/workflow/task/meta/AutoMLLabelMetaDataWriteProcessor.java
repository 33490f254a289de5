/*
 * Writes every Label of a document as a classification record. Each record gets the fixed name
 * ClassifiedDocument, while the label's own name is stored as the category together with its span
 * and score.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.workflow.task.meta.data.AutoMlClassificationMetaData;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

public class AutoMLLabelMetaDataWriteProcessor extends AutoMLBaseMetaDataWriteProcessor<AutoMlClassificationMetaData, Label> {

    public AutoMLLabelMetaDataWriteProcessor(String metaDataFolder) {
        super(Label.class, metaDataFolder);
    }

    @Override
    protected AutoMlClassificationMetaData convertToMetaData(Label label) {
        return new AutoMlClassificationMetaData()
                .setName("ClassifiedDocument")
                .setCategory(label.getName())
                .setBegin(label.getBegin())
                .setEnd(label.getEnd())
                .setScore(label.getScore());
    }
}
