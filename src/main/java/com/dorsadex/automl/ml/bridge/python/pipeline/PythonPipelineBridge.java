/*
 * A contract for a Python pipeline bridge: initialise, fit with or without parameters, generate,
 * predict per document, and close.
 */
package com.dorsadex.automl.ml.bridge.python.pipeline;

import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.Map;
import java.util.Optional;

public interface PythonPipelineBridge extends AutoCloseable {

    void init();

    void fit();

    void fit(Map<String, Object> params);

    void generate();

    <T> Optional<T> predict(Document document);
}
