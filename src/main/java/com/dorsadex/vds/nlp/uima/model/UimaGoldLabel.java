/*
 * Gold label element backed by a ClassifiedGoldDocument, whose category is the label's name. It
 * always spans the whole document text.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.types.ClassifiedGoldDocument;
import com.dorsadex.vds.sdk.api.nlp.model.GoldLabel;

public class UimaGoldLabel extends UimaElement<GoldLabel.Descriptor, ClassifiedGoldDocument> implements GoldLabel {

    private String name;

    protected UimaGoldLabel(UimaDocument document, ClassifiedGoldDocument annotation) {
        super(document, annotation);
        this.name = annotation.getCategory();
        // The label covers the whole text no matter what offsets the annotation has. For a
        // 250-character text, begin is 0 and end is 250.
        begin = 0;
        end = document.getText().length();
    }

    public String getName() {
        return name;
    }

    @Override
    protected void fromDescriptor(GoldLabel.Descriptor descriptor) {
        // Only the name comes from the descriptor. The offsets stay at the whole-document span set
        // in the constructor.
        this.name = descriptor.getName();
    }

    @Override
    protected void syncWithAnnotation() {
        super.syncWithAnnotation();
        annotation.setCategory(name);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaGoldLabel.class)
                .add("name", name)
                .add("super", super.toString())
                .toString();
    }
}
