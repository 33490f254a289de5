package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Document page element.
 */
@Api
@Experimental
public interface Page extends Element {

    /**
     * @return index of the page in the {@link Document} to which it belongs to.
     */
    int getPageIndex();

    /**
     * The constructor is private, so this is the only way to get a Page descriptor.
     */
    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor  extends ElementDescriptor<Page, Descriptor> {

        /**
         * Defaults to 0 until set; no range check.
         */
        private int pageIndex;

        private Descriptor() {

        }

        public int getPageIndex() {
            return pageIndex;
        }

        public Descriptor setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
            return this;
        }
    }
}
