/*
 * Presents a page annotation as a Page tag whose page index is cached from the annotation's page
 * number. fromDescriptor sets the field and the annotation's page number together and writes the
 * fixed name "page".
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Page;

/**
 * Page tag holding the page index read from the annotation's page number.
 */
public class UimaPage extends BaseUimaTag<Page.Descriptor, PageAnnotation> implements Page {

    private static final String PAGE_TAG_NAME = "page";

    private int pageIndex;

    protected UimaPage(UimaDocument document, PageAnnotation annotation) {
        super(document, annotation);
        pageIndex = annotation.getPageNumber();
    }

    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public String getName() {
        return PAGE_TAG_NAME;
    }

    @Override
    protected void fromDescriptor(Page.Descriptor descriptor) {
        super.fromDescriptor(descriptor);
        pageIndex = descriptor.getPageIndex();
        // The field and the annotation are set from the same value here, so getPageIndex stays in
        // step with the annotation.
        annotation.setPageNumber(pageIndex);
        annotation.setName(PAGE_TAG_NAME);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaPage.class)
                .add("pageIndex", pageIndex)
                .add("attributes", getAttributes())
                .add("super", super.toString())
                .toString();
    }

}
