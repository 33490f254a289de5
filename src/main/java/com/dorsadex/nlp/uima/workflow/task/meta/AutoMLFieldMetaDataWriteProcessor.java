/*
 * Writes every Field of a document as an AutoMLIeMetaData record. Each record copies the field's
 * name, span and score, a field type derived by FieldUtils, and the data-code, fold-name,
 * tabnumber and data-value attributes.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.workflow.task.meta.data.AutoMLIeMetaData;
import com.dorsadex.nlp.uima.workflow.task.util.FieldUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

public class AutoMLFieldMetaDataWriteProcessor extends AutoMLBaseMetaDataWriteProcessor<AutoMLIeMetaData, Field> {

    public AutoMLFieldMetaDataWriteProcessor(String metaDataFolder) {
        super(Field.class, metaDataFolder);
    }

    @Override
    protected AutoMLIeMetaData convertToMetaData(Field field) {
        // The field type is computed from the field itself by FieldUtils rather than read from an
        // attribute.
        return new AutoMLIeMetaData()
                .setName(field.getName())
                .setBegin(field.getBegin())
                .setEnd(field.getEnd())
                .setScore(field.getScore())
                .setFieldType(FieldUtils.getFieldTypeByField(field))
                .setDataCode(field.getAttributes().get("data-code"))
                .setFoldName(field.getAttributes().get("fold-name"))
                .setTabNumber(field.getAttributes().get("tabnumber"))
                .setDataValue(field.getAttributes().get("data-value"));
    }
}
