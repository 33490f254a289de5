/*
 * Adds extraction-tag fields to a document from metadata read out of an ExtractionTagAnnotation
 * folder directly below the evaluation folder. It keeps the parent's process flow, including the
 * span filter, but replaces the reader and the field conversion.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.workflow.task.meta.data.AutoMLIeMetaData;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.util.List;

public class AutoMLExtractedMetaDataTagAnnotator extends AutoMLMetaDataTagAnnotator {
    public AutoMLExtractedMetaDataTagAnnotator(List<String> subModels, String evalResultDir) {
        super(subModels, evalResultDir);
    }

    @Override
    public void initialize() {
        // Runs from the parent constructor after evalResultDir is set; the sub-model list is not
        // passed to this reader.
        metaDataReader = new AutoMLExtractedMetaDataReader<>(evalResultDir, AutoMLIeMetaData.class, "ExtractionTagAnnotation");

    }

    @Override
    protected Field.Descriptor convert(AutoMLIeMetaData metaData, Document document) {
        // Unlike the parent, the value comes from the stored data value and not from the document
        // text, and data-code falls back to the field name when the record has none.
        Field.Descriptor descriptor = Field.descriptor()
                .setName(metaData.getName())
                .setBegin(metaData.getBegin())
                .setEnd(metaData.getEnd())
                .setScore(metaData.getScore())
                .setValue(metaData.getDataValue())
                .setAttribute("data-value", metaData.getDataValue())
                .setAttribute("class", EXTRACTION_TAG)
                .setAttribute("score", String.valueOf(metaData.getScore()))
                .setAttribute("data-code", metaData.getDataCode() != null ? metaData.getDataCode() : metaData.getName());

        if (metaData.getTabNumber() != null) {
            descriptor.setAttribute("tabnumber", metaData.getTabNumber());
        }
        return descriptor;
    }
}
