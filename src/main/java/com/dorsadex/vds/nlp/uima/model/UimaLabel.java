/*
 * Label element backed by a ClassifiedDocument, carrying a category name and a BigDecimal score.
 * Both are read from the annotation, can be replaced from a descriptor, and are written back in
 * syncWithAnnotation. Like the gold label, it always spans the whole document text.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.types.ClassifiedDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.math.BigDecimal;

public class UimaLabel extends UimaElement<Label.Descriptor, ClassifiedDocument> implements UimaRemovableElement, Label {

    private String name;
    private BigDecimal score;

    protected UimaLabel(UimaDocument document, ClassifiedDocument classifiedDocument) {
        super(document, classifiedDocument);
        this.score = BigDecimal.ZERO;
        this.name = classifiedDocument.getCategory();
        // BigDecimal.valueOf goes through the double's shortest string form, so a score of 0.1
        // becomes exactly 0.1 rather than its long binary expansion.
        this.score = BigDecimal.valueOf(classifiedDocument.getScore());
        // Offsets are fixed to the whole text, 0 to its length, no matter what offsets the
        // annotation has.
        this.begin = 0;
        this.end = document.getText().length();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public BigDecimal getScore() {
        return score;
    }

    @Override
    protected void fromDescriptor(Label.Descriptor descriptor) {
        this.name = descriptor.getName();
        // Name and score come from the descriptor. The offsets keep the whole-document span.
        this.score = descriptor.getScore();
    }

    @Override
    protected void syncWithAnnotation() {
        super.syncWithAnnotation();
        annotation.setCategory(name);
        // The score goes back to the annotation as a double, so digits beyond double precision are
        // lost on the way to the CAS.
        annotation.setScore(score.doubleValue());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaLabel.class)
                .add("name", name)
                .add("score", score)
                .add("super", super.toString())
                .toString();
    }
}
