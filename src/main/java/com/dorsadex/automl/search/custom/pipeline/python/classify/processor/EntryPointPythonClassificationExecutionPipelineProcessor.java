/*
 * Runs a Python classification pipeline through a named entry point. The builder adds entryPoint
 * to the inherited settings. createBridge turns those settings into an
 * EntryPointPythonPipelineBridge, initializes it and returns it. Result handling comes from the
 * classification base class.
 */
package com.dorsadex.automl.search.custom.pipeline.python.classify.processor;

import com.google.common.collect.Lists;
import com.dorsadex.automl.ml.bridge.python.BasePythonPipelineBridge;
import com.dorsadex.automl.ml.bridge.python.pipeline.EntryPointPythonPipelineBridge;
import com.dorsadex.automl.search.custom.pipeline.python.BasePipelineExecutionProcessor;

import java.nio.file.Paths;

public class EntryPointPythonClassificationExecutionPipelineProcessor extends BasePythonClassificationExecutionPipelineProcessor {

    protected final String entryPoint;

    public EntryPointPythonClassificationExecutionPipelineProcessor(Builder builder) {
        super(builder);
        this.entryPoint = builder.entryPoint;
    }

    /**
     * Resources are expected beside the model directory: for modelDir /work/models/m1,
     * resourcesDir is /work/models/resources. The root working directory is a subdirectory of
     * modelDir named by the current time in milliseconds, so bridges created in different
     * milliseconds get different roots.
     */
    @Override
    protected BasePythonPipelineBridge createBridge() {
        EntryPointPythonPipelineBridge.Builder bridgeBuilder = new EntryPointPythonPipelineBridge.Builder();

        bridgeBuilder
                .workingDir(modelDir)
                .resourcesDir(Paths.get(modelDir).getParent().resolve("resources/").toString())
                .rootWorkingDir(Paths.get(modelDir).resolve(String.valueOf(System.currentTimeMillis())))
                .outputDir(outputDir)
                .entryPoint(entryPoint)
                .pkgResources(Lists.newArrayList(pkgResource))
                .depsResources(Lists.newArrayList(depsResource))
                .heuristicsFeatureImportanceDir(heuristicsFeatureImportanceDir)
                .weightedModelFeatureImportanceDir(weightedModelFeatureImportanceDir)
                .param("enable_feature_importance_explanation", enableFeatureImportance)
                .param("feature_importance_count", featureImportanceCount);

        EntryPointPythonPipelineBridge entryPointPythonPipelineBridge = bridgeBuilder.build();
        // init runs before the bridge is returned, so callers always receive an initialized
        // bridge.
        entryPointPythonPipelineBridge.init();
        return entryPointPythonPipelineBridge;
    }

    public static Builder builder() {
        return new EntryPointPythonClassificationExecutionPipelineProcessor.Builder();
    }

    public static class Builder extends BasePipelineExecutionProcessor.Builder<EntryPointPythonClassificationExecutionPipelineProcessor, Builder> {

        /**
         * This has no default and stays null unless entryPoint is called before build.
         */
        private String entryPoint;

        public Builder entryPoint(String entryPoint) {
            this.entryPoint = entryPoint;
            return this;
        }

        @Override
        public EntryPointPythonClassificationExecutionPipelineProcessor build() {
            return new EntryPointPythonClassificationExecutionPipelineProcessor(this);
        }

    }

}
