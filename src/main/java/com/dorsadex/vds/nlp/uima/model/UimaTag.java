/*
 * Wraps a tag annotation and caches its name. Applying a descriptor writes the new name and
 * attributes straight onto the annotation and into the CAS, rather than waiting for a sync.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.types.TagAnnotation;
import com.dorsadex.nlp.uima.util.TagUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Tag;

public class UimaTag extends BaseUimaTag<Tag.Descriptor, TagAnnotation> {

    private String name;

    protected UimaTag(UimaDocument document, TagAnnotation annotation) {
        super(document, annotation);
        name = annotation.getName();
    }

    @Override
    public String getName() {
        return name;
    }


    @Override
    protected void fromDescriptor(Descriptor descriptor) {
        super.fromDescriptor(descriptor);
        name = descriptor.getName();
        // The element's attribute map and the attributes inserted into the CAS below both come
        // from the same descriptor map, so the two stay consistent after this call.
        setAttributes(descriptor.getAttributes());
        annotation.setName(name);
        TagUtils.insertAttributes(((UimaDocument) getDocument()).getCas(), annotation, descriptor.getAttributes());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaTag.class)
                .add("name", name)
                .add("attributes", getAttributes())
                .add("super", super.toString())
                .toString();
    }

}
