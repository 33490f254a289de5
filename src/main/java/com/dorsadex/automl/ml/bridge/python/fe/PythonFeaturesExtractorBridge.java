package com.dorsadex.automl.ml.bridge.python.fe;

import com.dorsadex.vds.sdk.api.nlp.model.Document;

/**
 * Features extractor python in process bridge API.
 */
public interface PythonFeaturesExtractorBridge extends AutoCloseable {

    /**
     * Runs python bridge
     *
     * @throws SdkException in case of IO or communication issues with python bridge
     */
    void init();

    /**
     * Extracts features from document
     *
     * @param document the document to extract features from
     * @param <R>      the extraction results type
     * @return the extracted features
     */
    <R> R extract(Document document);

}
