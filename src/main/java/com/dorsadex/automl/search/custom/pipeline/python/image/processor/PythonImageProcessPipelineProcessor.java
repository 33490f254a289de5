/*
 * Runs a Python image pipeline in process mode. bridgeProcess sends the document through the image
 * bridge's process call. processResult converts the result map into a single ImageResult whose
 * bounding boxes are built field by field from the returned maps. The nested Builder is the only
 * way to create an instance.
 */
package com.dorsadex.automl.search.custom.pipeline.python.image.processor;

import com.dorsadex.automl.ml.bridge.python.image.GenericPythonImagePipelineBridge;
import com.dorsadex.automl.search.custom.pipeline.python.BasePipelineExecutionProcessor;
import com.dorsadex.document.result.ImageResult;
import com.dorsadex.vds.nlp.component.BoundingBox;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class PythonImageProcessPipelineProcessor extends BasePythonImageProcessPipelineProcessor {

    private PythonImageProcessPipelineProcessor(Builder builder) {
        super(builder);
    }

    @Override
    protected void processResult(Map<String, Object> result, Document document) {
        // A result without a bounding_boxes entry gives null here, and the stream below then
        // throws NullPointerException.
        @SuppressWarnings("unchecked")
        Collection<Map<String, Object>> resultBoundingBoxes = (Collection<Map<String, Object>>) result.get("bounding_boxes");
        document.add(ImageResult.descriptor()
                .setImage((String) result.get("image"))
                .setBoundingBoxes(resultBoundingBoxes.stream()
                        .map(boundingBox -> new BoundingBox()
                                .setXmin((Double) boundingBox.get("xmin"))
                                .setYmin((Double) boundingBox.get("ymin"))
                                .setXmax((Double) boundingBox.get("xmax"))
                                .setYmax((Double) boundingBox.get("ymax"))
                                .setScore((Double) boundingBox.get("score"))
                                .setCategory((String) boundingBox.get("category"))
                                .setAttributes((Map<String, String>) boundingBox.get("attrs")))
                        .collect(Collectors.toList())));
    }

    @Override
    protected Optional<Map<String, Object>> bridgeProcess(Document document) {
        // The cast holds because createBridge in BasePythonImageProcessPipelineProcessor builds a
        // GenericPythonImagePipelineBridge. A subclass that overrides createBridge with another
        // bridge type would fail here.
        return ((GenericPythonImagePipelineBridge) bridge).process(document);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder
            extends BasePipelineExecutionProcessor.Builder<PythonImageProcessPipelineProcessor, Builder> {

        @Override
        public PythonImageProcessPipelineProcessor build() {
            return new PythonImageProcessPipelineProcessor(this);
        }
    }

}
