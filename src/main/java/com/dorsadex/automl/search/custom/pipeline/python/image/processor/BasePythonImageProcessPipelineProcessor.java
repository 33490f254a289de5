/*
 * Holds the bridge setup shared by the image pipeline processors. createBridge fills a
 * GenericPythonImagePipelineBridge builder from fields inherited from
 * BasePipelineExecutionProcessor, builds the bridge and initializes it before returning it.
 * Subclasses choose only how the bridge is called and how its result map becomes document
 * annotations.
 */
package com.dorsadex.automl.search.custom.pipeline.python.image.processor;

import com.google.common.collect.Lists;
import com.dorsadex.automl.ml.bridge.python.BasePythonPipelineBridge;
import com.dorsadex.automl.ml.bridge.python.image.GenericPythonImagePipelineBridge;
import com.dorsadex.automl.search.custom.pipeline.python.BasePipelineExecutionProcessor;

import java.nio.file.Paths;

public abstract class BasePythonImageProcessPipelineProcessor extends BasePipelineExecutionProcessor {

    protected BasePythonImageProcessPipelineProcessor(Builder builder) {
        super(builder);
    }

    @Override
    protected BasePythonPipelineBridge createBridge() {
        GenericPythonImagePipelineBridge.Builder bridgeBuilder = new GenericPythonImagePipelineBridge.Builder();
        bridgeBuilder
                .workingDir(modelDir)
                .resourcesDir(Paths.get(modelDir).getParent().resolve("resources/").toString())
                .rootWorkingDir(Paths.get(modelDir).resolve(String.valueOf(System.currentTimeMillis())))
                .outputDir(outputDir)
                .modelName(modelName)
                .pkgResources(Lists.newArrayList(this.pkgResource))
                .depsResources(Lists.newArrayList(this.depsResource))
                .heuristicsFeatureImportanceDir(heuristicsFeatureImportanceDir)
                .weightedModelFeatureImportanceDir(weightedModelFeatureImportanceDir)
                .param("enable_feature_importance_explanation", enableFeatureImportance)
                .param("feature_importance_count", featureImportanceCount);

        GenericPythonImagePipelineBridge genericPythonImagePipelineBridge = bridgeBuilder.build();
        // The bridge is initialized here, before it is returned, so callers of createBridge
        // receive a bridge that is ready to use.
        genericPythonImagePipelineBridge.init();
        return genericPythonImagePipelineBridge;
    }

}
