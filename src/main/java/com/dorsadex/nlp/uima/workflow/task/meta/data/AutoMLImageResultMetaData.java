/*
 * Holds the image results of a metadata record, an image value plus bounding boxes, with chainable
 * setters.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.data;

import com.google.common.base.MoreObjects;
import com.google.gson.annotations.SerializedName;
import com.dorsadex.vds.nlp.component.BoundingBox;

import java.util.Collection;
import java.util.Objects;

public class AutoMLImageResultMetaData extends AutoMLMetaData<AutoMLImageResultMetaData> {
    /**
     * Gson reads and writes this field under the JSON key bounding_boxes.
     */
    @SerializedName("bounding_boxes")
    private Collection<BoundingBox> boundingBoxes;
    private String image;

    public Collection<BoundingBox> getBoundingBoxes() {
        return boundingBoxes;
    }

    public String getImage() {
        return image;
    }

    public AutoMLImageResultMetaData setBoundingBoxes(Collection<BoundingBox> boundingBoxes) {
        this.boundingBoxes = boundingBoxes;
        return this;
    }

    public AutoMLImageResultMetaData setImage(String image) {
        this.image = image;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because instanceof is used, a subclass instance can compare equal. Only the base fields
        // and boundingBoxes are compared, so records that differ only in image are equal.
        if (!(o instanceof AutoMLImageResultMetaData)) return false;
        if (!super.equals(o)) return false;
        AutoMLImageResultMetaData that = (AutoMLImageResultMetaData) o;
        return Objects.equals(boundingBoxes, that.boundingBoxes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), boundingBoxes);
    }

    @Override
    public String toString() {
        // Leaves out the base class fields, unlike equals and hashCode, which include them.
        return MoreObjects.toStringHelper(this)
                .add("boundingBoxes", boundingBoxes)
                .add("image", image)
                .toString();
    }
}
