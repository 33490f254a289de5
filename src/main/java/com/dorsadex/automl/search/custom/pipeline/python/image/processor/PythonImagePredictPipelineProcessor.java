/*
 * Runs a Python image pipeline in prediction mode. bridgeProcess asks the bridge built by the base
 * class to predict on a document. processResult turns the returned map into one ImageResult, with
 * its image string and bounding boxes, and adds it to the document. Instances come only through
 * the nested Builder, whose build calls the private constructor.
 */
package com.dorsadex.automl.search.custom.pipeline.python.image.processor;

import com.dorsadex.automl.search.custom.pipeline.python.BasePipelineExecutionProcessor;
import com.dorsadex.document.result.ImageResult;
import com.dorsadex.vds.nlp.component.BoundingBox;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class PythonImagePredictPipelineProcessor extends BasePythonImageProcessPipelineProcessor {

    private PythonImagePredictPipelineProcessor(Builder builder) {
        super(builder);
    }

    @Override
    protected void processResult(Map<String, Object> result, Document document) {
        // The bridge result must hold a bounding_boxes collection of maps. If the key is missing
        // the cast yields null, and the stream call below throws NullPointerException.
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
        // Calls the bridge's predict directly, without the cast that the process variant needs.
        return bridge.predict(document);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder
            extends BasePipelineExecutionProcessor.Builder<PythonImagePredictPipelineProcessor, Builder> {

        @Override
        public PythonImagePredictPipelineProcessor build() {
            return new PythonImagePredictPipelineProcessor(this);
        }
    }

}
