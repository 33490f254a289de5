/*
 * Adds an ImageResult annotation to a document for each image-result record found in an
 * ImageResult folder below the evaluation folder, carrying the record's span, bounding boxes and
 * image.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.document.result.ImageResult;
import com.dorsadex.nlp.uima.workflow.task.meta.data.AutoMLImageResultMetaData;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.Collection;
import java.util.Collections;

public class AutoMLMetaDataImageResultAnnotator implements AutoMLProcessor {

    private final String evalResultDir;
    private AutoMLMetaDataReader<AutoMLImageResultMetaData> metaDataReader;

    public AutoMLMetaDataImageResultAnnotator(String evalResultDir) {
        this.evalResultDir = evalResultDir;
        initialize();
    }

    public void initialize() {
        // With an empty sub-model list the reader looks only in the evaluation folder itself, or
        // uses that path directly when it names a file.
        metaDataReader = new AutoMLMetaDataReader<>(Collections.emptyList(), AutoMLImageResultMetaData.class, evalResultDir, "ImageResult");
    }

    @Override
    public void process(Document document) {
        // No span check is applied here, unlike the tag annotators; a document without a result
        // file gets no annotations.
        Collection<AutoMLImageResultMetaData> autoMLMetaData = metaDataReader.process(document);
        autoMLMetaData.forEach(metaData -> document.add(ImageResult.descriptor()
                .setBegin(metaData.getBegin())
                .setEnd(metaData.getEnd())
                .setBoundingBoxes(metaData.getBoundingBoxes())
                .setImage(metaData.getImage())
        ));
    }
}
