/*
 * Supplies the non-layout half of the element handler: the base class walks the tags and calls
 * createTagDescriptor for every tag that is neither layout nor alien. Only tags that pass both the
 * gold-extraction test and the gold-field name set become gold fields. Both kinds copy the tag's
 * span and its attributes.
 */
package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.nlp.uima.TagUtils;
import com.dorsadex.nlp.uima.util.Tag;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;

import java.util.Collections;
import java.util.Set;

/**
 * Turns gold extraction tags whose name is one of the gold fields into gold field descriptors
 * (value: the tag's data-value, else its text) and every other tag into a tag descriptor. Built
 * without gold fields, it makes no gold fields: they are read from the document's metadata.
 */
public class AutoMLElementHandler extends BaseAutoMLElementHandler {

    private final Set<String> goldFields;

    public AutoMLElementHandler() {
        this(Collections.emptySet());
    }

    public AutoMLElementHandler(Set<String> goldFields) {
        // A null set is treated like the empty one, so then no tag becomes a gold field.
        this.goldFields = goldFields == null ? Collections.emptySet() : goldFields;
    }

    @Override
    protected Element.ElementDescriptor createTagDescriptor(Tag tag) {
        if (TagUtils.isGoldExtractionTag(tag) && goldFields.contains(tag.getName())) {
            String dataValue = tag.getAttribute("data-value");
            GoldField.Descriptor descriptor = GoldField.descriptor()
                    .setName(tag.getName())
                    .setValue(dataValue != null ? dataValue : getText().substring(tag.getStartIndex(), tag.getEndIndex()))
                    .setBegin(tag.getStartIndex())
                    .setEnd(tag.getEndIndex());
            // Attributes with a null name or a null value are skipped, here and in the tag branch
            // below, rather than set on the descriptor.
            tag.getAttributes().forEach((name, value) -> {
                if (name != null && value != null) {
                    descriptor.setAttribute(name, value);
                }
            });
            return descriptor;
        }
        com.dorsadex.vds.sdk.api.nlp.model.Tag.Descriptor descriptor = com.dorsadex.vds.sdk.api.nlp.model.Tag.descriptor()
                .setName(tag.getName())
                .setBegin(tag.getStartIndex())
                .setEnd(tag.getEndIndex());
        tag.getAttributes().forEach((name, value) -> {
            if (name != null && value != null) {
                descriptor.setAttribute(name, value);
            }
        });
        return descriptor;
    }
}
