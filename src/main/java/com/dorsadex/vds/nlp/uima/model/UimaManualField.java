/*
 * Backs a field with a manual-answer tag annotation whose data sits in its attribute map. The
 * field name is read from the "data-code" attribute. On sync the code, the value or a
 * not-available flag, and the score are rewritten into the map, which is then pushed into the CAS.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.types.ManualAnswerTagAnnotation;
import com.dorsadex.nlp.uima.util.TagUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import org.apache.commons.lang3.StringUtils;

public class UimaManualField extends BaseUimaField<ManualAnswerTagAnnotation> implements UimaRemovableElement, Field {

    protected UimaManualField(UimaDocument document, ManualAnswerTagAnnotation annotation) {
        super(document, annotation);
        name = getAttributes().get("data-code");
    }

    @Override
    protected void syncWithAnnotation() {
        super.syncWithAnnotation();
        annotation.setName("meta-manual-answer");
        // Begin and end are both set to the document text length, which makes the annotation a
        // zero-width marker at the end of the text; for example, 120 characters of text give begin
        // 120 and end 120.
        annotation.setBegin(document.getCas().getDocumentText().length());
        annotation.setEnd(document.getCas().getDocumentText().length());
        getAttributes().put("data-code", name);
        // "data-value" and "data-na" are kept mutually exclusive: a non-empty value removes
        // "data-na", while a null or empty value sets "data-na" to "true" and drops any stale
        // "data-value".
        if (StringUtils.isNotEmpty(value)) {
            getAttributes().put("data-value", value);
            getAttributes().remove("data-na");
        } else {
            getAttributes().put("data-na", Boolean.TRUE.toString());
            getAttributes().remove("data-value");
        }
        getAttributes().put("score", score.toString());
        // The attributes are inserted into the CAS last, so every map edit above is included.
        TagUtils.insertAttributes(((UimaDocument) getDocument()).getCas(), annotation, getAttributes());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaManualField.class).add("super", super.toString()).toString();
    }
}
