/*
 * Field element whose text comes from its own value rather than from the document.
 */
package com.dorsadex.document.elements;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

/**
 * A field that is not found in the text (its descriptor has no span): its text is its value.
 */
public class AutoMLManualField
        extends AutoMLField
{
    public AutoMLManualField(AutoMLDocument document, Field.Descriptor descriptor)
    {
        super(document, descriptor);
    }

    /**
     * Replaces the inherited getText, so callers asking for text get getValue().
     */
    @Override
    public String getText()
    {
        return getValue();
    }
}
