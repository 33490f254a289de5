/*
 * Model result for an image document: holds the image string and the collection of found bounding
 * boxes, both taken from an ImageResult.Descriptor.
 */
package com.dorsadex.document.result;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.elements.AutoMLElement;
import com.dorsadex.vds.nlp.component.BoundingBox;
import com.google.common.base.MoreObjects;
import java.util.Collection;

public class AutoMLImageResult extends AutoMLElement implements ImageResult {

    private String image;
    /**
     * The same collection object as in the descriptor, so changes to it are seen through both;
     * null when setBoundingBoxes was never called.
     */
    private Collection<BoundingBox> boundingBoxes;

    public AutoMLImageResult(AutoMLDocument document, ImageResult.Descriptor descriptor) {
        super(document, descriptor);
        this.image = descriptor.getImage();
        this.boundingBoxes = descriptor.getBoundingBoxes();
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public Collection<BoundingBox> getBoundingBoxes() {
        return boundingBoxes;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AutoMLImageResult.class)
                .add("image", image)
                .add("boundingBoxes", boundingBoxes)
                .add("super", super.toString())
                .toString();
    }
}
