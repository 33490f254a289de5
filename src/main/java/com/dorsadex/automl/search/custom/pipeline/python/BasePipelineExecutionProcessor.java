/*
 * Base processor that sends each document to a Python pipeline bridge and lets subclasses apply
 * the returned result map to the document. The builder collects directories, resource names and
 * feature-importance settings, and the constructor copies them into final fields. init, run at the
 * OnInit stage, obtains the bridge through the ExecutionCacheService with createBridge, so it must
 * run before process. process calls bridgeProcess and then processResult, and onDestroy closes the
 * bridge only in training mode.
 */
package com.dorsadex.automl.search.custom.pipeline.python;

import com.google.common.collect.Lists;
import com.dorsadex.automl.ml.bridge.python.BasePythonBridge;
import com.dorsadex.automl.ml.bridge.python.BasePythonPipelineBridge;
import com.dorsadex.automl.ml.bridge.python.pipeline.GenericPythonPipelineBridge;
import com.dorsadex.automl.pipeline.ExecutionCacheService;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

public abstract class BasePipelineExecutionProcessor implements AutoMLProcessor {
    /**
     * Parameter names passed to the bridge in createBridge, carrying enableFeatureImportance and
     * featureImportanceCount.
     */
    protected static final String PARAM_ENABLE_FEATURE_IMPORTANCE = "enable_feature_importance_explanation";
    protected static final String PARAM_FEATURE_IMPORTANCE_COUNT = "feature_importance_count";

    protected final String modelDir;
    protected final String outputDir;
    protected final String modelName;
    protected final String pkgResource;
    protected final String depsResource;
    protected final boolean enableFeatureImportance;
    protected final Integer featureImportanceCount;
    protected final String heuristicsFeatureImportanceDir;
    protected final String weightedModelFeatureImportanceDir;

    /**
     * Null until init runs; process and onDestroy depend on it.
     */
    protected BasePythonPipelineBridge bridge;

    protected BasePipelineExecutionProcessor(Builder builder) {
        this.modelDir = builder.modelDir;
        this.outputDir = builder.outputDir;
        this.modelName = builder.modelName;
        this.pkgResource = builder.pkgResource;
        this.depsResource = builder.depsResource;
        this.heuristicsFeatureImportanceDir = builder.heuristicsFeatureImportanceDir;
        this.weightedModelFeatureImportanceDir = builder.weightedModelFeatureImportanceDir;
        this.enableFeatureImportance = builder.enableFeatureImportance;
        this.featureImportanceCount = builder.featureImportanceCount;
    }

    @OnInit
    public void init() {
        // Hands modelDir, createBridge as the factory and BasePythonBridge::close as the closing
        // action to the shared ExecutionCacheService instead of building the bridge directly.
        bridge = ExecutionCacheService.getInstance().getOrCreate(
                modelDir,
                this::createBridge,
                BasePythonBridge::close
        );
    }

    @Override
    public void process(Document document) {
        Optional<Map<String, Object>> result = bridgeProcess(document);
        // An empty result leaves the document untouched.
        result.ifPresent(resultMap -> {
            // The document must be an AutoMLDocument, or this cast throws ClassCastException.
            AutoMLDocument autoMLDocument = (AutoMLDocument) document;
            boolean oldIsReadOnly = autoMLDocument.getMode().isReadOnly();
            try {
                // Writing is enabled only for the duration of processResult; the finally block
                // restores the earlier read-only flag even if processResult throws.
                autoMLDocument.getMode().readOnly(false);
                processResult(resultMap, document);
            } finally {
                autoMLDocument.getMode().readOnly(oldIsReadOnly);
            }
        });
    }

    @OnDestroy
    public void onDestroy() {
        // Outside training the bridge is not closed here.
        if (ExecutionCacheService.getInstance().isTraining()) {
            bridge.close();
        }
    }

    @SuppressWarnings("unchecked")
    protected <R> Optional<R> bridgeProcess(Document document) {
        return bridge.predict(document);
    }

    protected abstract void processResult(Map<String, Object> resultMap, Document document);

    /**
     * Hook for subclasses to add bridge parameters; an override must return a
     * GenericPythonPipelineBridge.Builder because createBridge casts the result back to that type.
     */
    protected BasePythonPipelineBridge.Builder addParams(BasePythonPipelineBridge.Builder builder) {
        return builder;
    }

    protected BasePythonPipelineBridge createBridge() {
        GenericPythonPipelineBridge.Builder bridgeBuilder = new GenericPythonPipelineBridge.Builder();
        // For modelDir "/work/model" the resources dir is "/work/resources" and the root working
        // dir is "/work/model/<current millis>"; a modelDir with no parent makes getParent return
        // null and fails with NullPointerException.
        bridgeBuilder = bridgeBuilder.workingDir(modelDir)
                .resourcesDir(Paths.get(modelDir).getParent().resolve("resources/").toString())
                .rootWorkingDir(Paths.get(modelDir).resolve(String.valueOf(System.currentTimeMillis())))
                .outputDir(outputDir)
                .modelName(modelName)
                .pkgResources(Lists.newArrayList(pkgResource))
                .depsResources(Lists.newArrayList(depsResource))
                .heuristicsFeatureImportanceDir(heuristicsFeatureImportanceDir)
                .weightedModelFeatureImportanceDir(weightedModelFeatureImportanceDir)
                .param(PARAM_ENABLE_FEATURE_IMPORTANCE, enableFeatureImportance)
                .param(PARAM_FEATURE_IMPORTANCE_COUNT, featureImportanceCount);
        bridgeBuilder = (GenericPythonPipelineBridge.Builder) addParams(bridgeBuilder);
        GenericPythonPipelineBridge genericPythonPipelineBridge = bridgeBuilder.build();
        // The bridge is initialised before it is returned, so init receives a ready bridge.
        genericPythonPipelineBridge.init();
        return genericPythonPipelineBridge;
    }

    /**
     * Self-typed builder: B is the concrete builder so chained setters keep its type, and build
     * creates T.
     */
    public abstract static class Builder<T extends BasePipelineExecutionProcessor, B extends Builder<T, B>> {
        private String modelDir;
        private String outputDir;
        private String modelName;
        private String pkgResource;
        private String depsResource;
        /**
         * Defaults to false, and featureImportanceCount to null, when their setters are not
         * called.
         */
        private boolean enableFeatureImportance;
        private Integer featureImportanceCount;
        private String heuristicsFeatureImportanceDir;
        private String weightedModelFeatureImportanceDir;

        public B modelDir(String modelDir) {
            this.modelDir = modelDir;
            return self();
        }

        public B outputDir(String outputDir) {
            this.outputDir = outputDir;
            return self();
        }

        public B modelName(String modelName) {
            this.modelName = modelName;
            return self();
        }

        public B pkgResource(String pkgResource) {
            this.pkgResource = pkgResource;
            return self();
        }

        public B depsResource(String depsResource) {
            this.depsResource = depsResource;
            return self();
        }

        public B enableFeatureImportance(boolean enableFeatureImportance) {
            this.enableFeatureImportance = enableFeatureImportance;
            return self();
        }

        public B featureImportanceCount(Integer featureImportanceCount) {
            this.featureImportanceCount = featureImportanceCount;
            return self();
        }

        public B heuristicsFeatureImportanceDir(String heuristicsFeatureImportanceDir) {
            this.heuristicsFeatureImportanceDir = heuristicsFeatureImportanceDir;
            return self();
        }

        public B weightedModelFeatureImportanceDir(String weightedModelFeatureImportanceDir) {
            this.weightedModelFeatureImportanceDir = weightedModelFeatureImportanceDir;
            return self();
        }

        private B self() {
            // Unchecked cast, correct as long as each subclass declares itself as B.
            return (B) this;
        }

        public abstract T build();
    }
}
