/*
 * Declares an image result element, holding an image string and a collection of bounding boxes,
 * and the Descriptor builder from which AutoMLImageResult takes both values.
 */
package com.dorsadex.document.result;

import com.dorsadex.vds.nlp.component.BoundingBox;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import java.util.Collection;

/**
 * The bounding boxes a model found on an image document.
 */
public interface ImageResult extends Element {

    String getImage();

    Collection<BoundingBox> getBoundingBoxes();

    /**
     * New Descriptor with image and boxes null; each setter stores its argument as given and
     * returns the Descriptor for chaining.
     */
    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor extends ElementDescriptor<ImageResult, Descriptor> {
        private String image;
        /**
         * Stored as passed, with no copy.
         */
        private Collection<BoundingBox> boundingBoxes;

        private Descriptor() {
        }

        public String getImage() {
            return image;
        }

        public Descriptor setImage(String image) {
            this.image = image;
            return this;
        }

        public Collection<BoundingBox> getBoundingBoxes() {
            return boundingBoxes;
        }

        public Descriptor setBoundingBoxes(Collection<BoundingBox> boundingBoxes) {
            this.boundingBoxes = boundingBoxes;
            return this;
        }
    }
}
