/*
 * Wraps a matching document attribute and exposes its matching type and name through fields. The
 * fields are copied from the attribute when the element is built and can be replaced from a
 * descriptor. No sync override is present here, so descriptor changes to type and name stay in
 * these fields.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.types.MatchingDocumentAttribute;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.MatchingElement;

public class UimaMatchingElement extends UimaElement<MatchingElement.Descriptor, MatchingDocumentAttribute> implements MatchingElement {

    private String type;
    private String name;

    protected UimaMatchingElement(UimaDocument document, MatchingDocumentAttribute attribute) {
        super(document, attribute);
        type = attribute.getMatchingType();
        name = attribute.getName();
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    protected void fromDescriptor(Descriptor descriptor) {
        // Superclass state is applied first, then type and name are assigned straight from the
        // descriptor, with no null checks.
        super.fromDescriptor(descriptor);
        type = descriptor.getType();
        name = descriptor.getName();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaMatchingElement.class)
                .add("super", super.toString())
                .add("name", name)
                .add("type", type)
                .toString();
    }
}
