/*
 * Adds nothing to BaseImageExtractionDocumentProcessor. It only exposes the inherited constructor
 * that takes the models folder and parameter map, so all of its behaviour comes from that base
 * class.
 */
package com.dorsadex.automl.search.custom.pipeline.python.image.processor;

import com.dorsadex.automl.search.custom.pipeline.python.image.BaseImageExtractionDocumentProcessor;

import java.nio.file.Path;
import java.util.Map;

public class PythonImageTransformDocumentProcessor extends BaseImageExtractionDocumentProcessor {

    public PythonImageTransformDocumentProcessor(Path modelsFolder, Map<String, Object> params) {
        super(modelsFolder, params);
    }

}
