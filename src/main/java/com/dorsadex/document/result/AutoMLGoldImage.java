/*
 * Gold-image element: keeps the bounding box from a GoldImage.Descriptor and returns it through
 * getBoundingBox.
 */
package com.dorsadex.document.result;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.elements.AutoMLElement;
import com.dorsadex.vds.nlp.component.BoundingBox;
import com.google.common.base.MoreObjects;

public class AutoMLGoldImage extends AutoMLElement implements GoldImage {

    /**
     * The descriptor's own BoundingBox object is stored, not a copy, so both refer to one box.
     */
    private BoundingBox boundingBox;

    public AutoMLGoldImage(AutoMLDocument document, GoldImage.Descriptor descriptor) {
        super(document, descriptor);
        this.boundingBox = descriptor.getBoundingBox();
    }

    @Override
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /**
     * The BoundingBox is printed by its own toString.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AutoMLGoldImage.class)
                .add("boundingBox", boundingBox)
                .add("super", super.toString())
                .toString();
    }
}
