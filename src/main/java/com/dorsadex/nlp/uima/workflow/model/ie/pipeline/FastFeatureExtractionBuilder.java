/*
 * Feature-extraction pipeline builder that reuses FeatureExtractionBuilder's assembly but always
 * plugs in FastSelectionFeatureExtractionAnnotator and adds nothing after extraction. Its
 * Descriptor offers chained setters that store the registry folder, the sub-model name and the
 * minimum feature frequency as string parameters.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.automl.fe.annotator.FastSelectionFeatureExtractionAnnotator;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;

import java.util.Map;

import org.apache.uima.analysis_component.AnalysisComponent;

/**
 * Fast features extraction pipeline builder.
 * It is used to build final features extraction pipeline by connecting all necessary pipeline components.
 *
 * @see FeatureExtractionBuilder
 */
@SuppressWarnings("WeakerAccess")
public class FastFeatureExtractionBuilder extends FeatureExtractionBuilder {

    /**
     * Ignores both the ML config and the configuration map, so the same annotator class is
     * returned for every experiment.
     */
    @Override
    protected Class<? extends AnalysisComponent> getFeAnnotatorClass(IMlConfig mlConfig, final Map<String, Object> configuration) {
        return FastSelectionFeatureExtractionAnnotator.class;
    }

    /**
     * Leaves the pipeline unchanged after the feature extraction stage.
     */
    @Override
    protected void addPostAnnotators(CustomWorkflowPipeline pipeline, Map<String, Object> params, final Map<String, Object> experimentParams) {
        //do nothing
    }

    /**
     * Builder descriptor.
     */
    public static class Descriptor extends FeatureExtractionBuilder.Descriptor {
        public Descriptor() {
            // Delegates to the named constructor with a null name.
            this(null);
        }

        public Descriptor(final String name) {
            super(FastFeatureExtractionBuilder.class, name);
        }

        @Override
        public FastFeatureExtractionBuilder.Descriptor addParam(final String key, final String value) {
            // Narrows the return type so that the setters below can be chained.
            return (FastFeatureExtractionBuilder.Descriptor) super.addParam(key, value);
        }

        public Descriptor feComponentRegistryPath(final String value) {
            // Stores the value under "feRegistryFolder", the key this setter writes.
            return addParam("feRegistryFolder", value);
        }

        public Descriptor subModel(final String value) {
            return addParam("subModelName", value);
        }

        public Descriptor minFeaturesFrequency(final String minFrequency) {
            return addParam("minFeaturesFrequency", minFrequency);
        }
    }
}
