/*
 * Maps ImageResult annotations to AutoMLImageResultMetaData records for the base write processor,
 * which is built with the ImageResult class and a target folder and gets each record from the
 * convertToMetaData override.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.document.result.ImageResult;
import com.dorsadex.nlp.uima.workflow.task.meta.data.AutoMLImageResultMetaData;

/**
 * Writes each ImageResult with a fixed name "ImageResult", keeping its boxes, image and span.
 */
public class AutoMLImageResultMetaDataWriteProcessor extends AutoMLBaseMetaDataWriteProcessor<AutoMLImageResultMetaData, ImageResult> {

    public AutoMLImageResultMetaDataWriteProcessor(String metaDataFolder) {
        super(ImageResult.class, metaDataFolder);
    }

    @Override
    protected AutoMLImageResultMetaData convertToMetaData(ImageResult imageResult) {
        // Only the span, boxes and image are carried over, so reading the record back restores
        // nothing else from the ImageResult.
        return new AutoMLImageResultMetaData()
                .setName("ImageResult")
                .setBoundingBoxes(imageResult.getBoundingBoxes())
                .setImage(imageResult.getImage())
                .setBegin(imageResult.getBegin())
                .setEnd(imageResult.getEnd());
    }
}
