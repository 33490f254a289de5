package com.dorsadex.automl.ml.bridge.python.image;

import com.dorsadex.automl.ml.bridge.python.pipeline.PythonPipelineBridge;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.Optional;

/**
 * Pipeline python in process bridge API for image processing.
 */
public interface PythonImagePipelineBridge extends PythonPipelineBridge {

    /**
     * Process for image
     *
     * @param document the document data to process
     * @param <T>      the data result type
     * @return the processing result
     * @throws SdkException in case of IO or communication issues with python bridge
     */
    <T> Optional<T> process(Document document);

}
