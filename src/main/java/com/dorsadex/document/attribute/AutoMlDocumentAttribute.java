/*
 * The element form of a document attribute: name and value are copied from the descriptor at
 * construction, and the value also serves as the element's text.
 */
package com.dorsadex.document.attribute;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.elements.AutoMLElement;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;

/**
 * A user-defined attribute of the document (name and value), read from the document's JSON.
 */
public class AutoMlDocumentAttribute extends AutoMLElement implements DocumentAttribute {

    private final String name;
    private final String value;

    public AutoMlDocumentAttribute(AutoMLDocument document, DocumentAttribute.Descriptor descriptor) {
        super(document, descriptor);
        this.name = descriptor.getName();
        this.value = descriptor.getValue();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getText() {
        return value;
    }

    @Override
    public String toString() {
        // The parent element's own string is nested under "super", after the name and value.
        return MoreObjects.toStringHelper(AutoMlDocumentAttribute.class)
                .add("name", name)
                .add("value", value)
                .add("super", super.toString())
                .toString();
    }
}
