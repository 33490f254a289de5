/*
 * Element view of a DocumentAttribute annotation holding a name and a value. The constructor
 * copies both from the annotation, and fromDescriptor, called when UimaDocument adds from a
 * descriptor, replaces them with the descriptor's values.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;

public class UimaDocumentAttribute extends UimaElement<DocumentAttribute.Descriptor,
        com.dorsadex.nlp.uima.types.DocumentAttribute> implements DocumentAttribute {

    private String name;
    private String value;

    protected UimaDocumentAttribute(UimaDocument doc, com.dorsadex.nlp.uima.types.DocumentAttribute anno) {
        super(doc, anno);

        // The getters return these fields; this class does not write them back into the
        // annotation.
        this.name = anno.getName();
        this.value = anno.getValue();
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    protected void fromDescriptor(DocumentAttribute.Descriptor descriptor) {
        super.fromDescriptor(descriptor);
        this.value = descriptor.getValue();
        this.name = descriptor.getName();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("super", super.toString())
                .add("name", name)
                .add("value", value)
                .toString();
    }
}
