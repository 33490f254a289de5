/*
 * Declares a gold bounding-box element and the Descriptor builder that AutoMLGoldImage reads its
 * box from.
 */
package com.dorsadex.document.result;

import com.dorsadex.vds.nlp.component.BoundingBox;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

/**
 * A gold bounding box of an image document.
 */
public interface GoldImage extends Element {

    BoundingBox getBoundingBox();

    /**
     * Starts an empty Descriptor; its box stays null until setBoundingBox, which returns the same
     * Descriptor for chaining.
     */
    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor extends ElementDescriptor<GoldImage, Descriptor> {
        private BoundingBox boundingBox;

        private Descriptor() {
        }

        public BoundingBox getBoundingBox() {
            return boundingBox;
        }

        public Descriptor setBoundingBox(BoundingBox boundingBox) {
            this.boundingBox = boundingBox;
            return this;
        }
    }
}
