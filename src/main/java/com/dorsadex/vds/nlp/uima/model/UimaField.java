/*
 * Field element backed by an ExtractionTagAnnotation. The constructor reads the name and an
 * optional validation result from the annotation. syncWithAnnotation writes the name back and
 * stores value and score as tag attributes.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.types.ExtractionTagAnnotation;
import com.dorsadex.nlp.uima.util.TagUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

public class UimaField extends BaseUimaField<ExtractionTagAnnotation> implements UimaRemovableElement, Field {

    protected UimaField(UimaDocument document, ExtractionTagAnnotation annotation) {
        super(document, annotation);
        name = annotation.getName();
        String validationResult = TagUtils.getAttributeValue(annotation, "validation-result");
        // The key is added only when the annotation carries it, so fields without a validation
        // result have no such attribute.
        if (validationResult != null) {
            getAttributes().put("validation-result", validationResult);
        }
    }

    @Override
    protected void syncWithAnnotation() {
        super.syncWithAnnotation();
        annotation.setName(name);
        getAttributes().put("data-value", value);
        getAttributes().put("score", Double.toString(score.doubleValue()));
        // Runs after both puts, so the attribute map written into the CAS already holds the
        // current value and score.
        TagUtils.insertAttributes(((UimaDocument) getDocument()).getCas(), annotation, getAttributes());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaField.class)
                .add("super", super.toString())
                .toString();
    }
}
