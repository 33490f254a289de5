/*
 * Gold-field element over an ExtendedChunk or any subclass of it, holding a name, a value, a score
 * and an attribute map. The values are read from the chunk when the element is built, can be
 * replaced from a descriptor, and are written back to the chunk's name and attributes in
 * syncWithAnnotation.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.types.ExtendedChunk;
import com.dorsadex.nlp.uima.util.ChunkUtils;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;
import com.dorsadex.vds.util.ChangesAwareConcurrentHashMap;

import java.math.BigDecimal;
import java.util.Map;

public class UimaGoldField<T extends ExtendedChunk> extends UimaElement<GoldField.Descriptor, T> implements GoldField {

    protected String name;
    protected String value;
    /**
     * Nothing in this class changes the score, so unless a subclass does, sync stores it as the
     * string 0.0.
     */
    protected BigDecimal score = BigDecimal.ZERO;

    /**
     * Built from the chunk's attributes on the first getAttributes call. Volatile for the
     * double-checked locking there.
     */
    protected volatile Map<String, String> attributes;

    protected UimaGoldField(UimaDocument document, T annotation) {
        super(document, annotation);
        String value = ChunkUtils.getAttributeValue(annotation, "data-value");
        // A chunk with no name falls back to its chunk type.
        this.name = annotation.getName() == null ? annotation.getChunkType() : annotation.getName();
        // Without a data-value attribute, the value is the element's covered text.
        this.value = value == null ? getText() : value;

    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Map<String, String> getAttributes() {
        if (attributes == null) {
            synchronized (this) {
                if (attributes == null) {
                    // The second null check inside the lock stops two threads from each building a
                    // map and one losing its entries.
                    attributes = new ChangesAwareConcurrentHashMap(ChunkUtils.getAttributes(annotation));
                }
            }
        }
        return attributes;
    }

    @Override
    public void fromDescriptor(GoldField.Descriptor descriptor) {
        this.name = descriptor.getName();
        // A null descriptor value falls back to the covered text, the same rule the constructor
        // uses.
        this.value = descriptor.getValue() == null ? getText() : descriptor.getValue();
        // Replaces the whole map, so attributes read from the chunk earlier are dropped unless the
        // descriptor carries them too.
        this.attributes = new ChangesAwareConcurrentHashMap(descriptor.getAttributes());
    }

    @Override
    protected void syncWithAnnotation() {
        super.syncWithAnnotation();
        annotation.setName(name);
        getAttributes().put("data-value", value);
        getAttributes().put("score", Double.toString(score.doubleValue()));
        // Comes after the two puts, so data-value and score are already in the map copied into the
        // CAS.
        ChunkUtils.insertAttributes(((UimaDocument) getDocument()).getCas(), annotation, getAttributes());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaGoldField.class)
                .add("name", name)
                .add("value", value)
                .add("super", super.toString())
                .toString();
    }
}
