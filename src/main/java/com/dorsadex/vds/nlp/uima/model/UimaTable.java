/*
 * Presents a table annotation as a Table tag with no fields of its own. Its only table-specific
 * behaviour is the fixed name "table". getName reports that name, and fromDescriptor writes it
 * into the annotation after the base descriptor handling runs, so the annotation and the getter
 * agree.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

/**
 * Table tag with no state beyond the base tag; its name is fixed.
 */
public class UimaTable extends BaseUimaTag<Table.Descriptor, TableAnnotation> implements Table {

    private static final String TABLE_TAG_NAME = "table";

    protected UimaTable(UimaDocument document, TableAnnotation annotation) {
        super(document, annotation);
    }

    @Override
    public String getName() {
        return TABLE_TAG_NAME;
    }

    @Override
    protected void fromDescriptor(Table.Descriptor descriptor) {
        super.fromDescriptor(descriptor);
        annotation.setName(TABLE_TAG_NAME);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaTable.class)
                .add("attributes", getAttributes())
                .add("super", super.toString())
                .toString();
    }

}
