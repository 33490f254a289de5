/*
 * Wraps a named-entity mention and holds its mention type and score in protected fields that
 * subclasses can read. The values come from the mention when the element is built and can be
 * replaced from a descriptor. They are copied back onto the mention during sync, after the
 * superclass sync.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import org.cleartk.ne.type.NamedEntityMention;

public class UimaNamedEntity extends UimaElement<NamedEntity.Descriptor, NamedEntityMention> implements NamedEntity {

    protected String mentionType;
    /**
     * The score is held as a primitive double, so it always has a value, unlike the mention type.
     */
    protected double score;

    protected UimaNamedEntity(UimaDocument document, NamedEntityMention mention) {
        super(document, mention);
        mentionType = mention.getMentionType();
        score = mention.getScore();
    }

    @Override
    public String getType() {
        return mentionType;
    }

    @Override
    public double getScore() {
        return score;
    }

    @Override
    public void fromDescriptor(Descriptor descriptor) {
        // Descriptor values replace only the fields here and reach the mention only when
        // syncWithAnnotation runs.
        super.fromDescriptor(descriptor);
        mentionType = descriptor.getType();
        score = descriptor.getScore();
    }

    @Override
    protected void syncWithAnnotation() {
        super.syncWithAnnotation();
        annotation.setMentionType(mentionType);
        annotation.setScore(score);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaNamedEntity.class)
                .add("mentionType", mentionType)
                .add("score", score)
                .add("super", super.toString())
                .toString();
    }
}
