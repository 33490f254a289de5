/*
 * Holds one image model output: meta info, the image as a string and a collection of bounding
 * boxes. Each setter returns this, so calls can be chained.
 */
package com.dorsadex.vds.nlp.component;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class ImageModelResult {

    private ResultMetaInfo metaInfo;
    private String image;

    /**
     * The JSON key bounding_boxes maps onto this field through Gson's SerializedName. The other
     * fields use their Java names.
     */
    @SerializedName("bounding_boxes")
    private Collection<BoundingBox> boundingBoxes;

    public String getImage() {
        return image;
    }

    public ImageModelResult setImage(String image) {
        this.image = image;
        return this;
    }

    public Collection<BoundingBox> getBoundingBoxes() {
        return boundingBoxes;
    }

    public ImageModelResult setBoundingBoxes(Collection<BoundingBox> boundingBoxes) {
        this.boundingBoxes = boundingBoxes;
        return this;
    }

    public ResultMetaInfo getMetaInfo() {
        return metaInfo;
    }

    public ImageModelResult setMetaInfo(ResultMetaInfo metaInfo) {
        this.metaInfo = metaInfo;
        return this;
    }
}
