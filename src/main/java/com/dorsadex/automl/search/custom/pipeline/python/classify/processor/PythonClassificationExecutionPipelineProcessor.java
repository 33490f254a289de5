/*
 * Classification processor for pipelines run without an entry point. It adds no behavior of its
 * own. Its private constructor means instances come only from builder().build().
 */
package com.dorsadex.automl.search.custom.pipeline.python.classify.processor;

import com.dorsadex.automl.search.custom.pipeline.python.BasePipelineExecutionProcessor;

public class PythonClassificationExecutionPipelineProcessor extends BasePythonClassificationExecutionPipelineProcessor {

    private PythonClassificationExecutionPipelineProcessor(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends BasePipelineExecutionProcessor.Builder<PythonClassificationExecutionPipelineProcessor, Builder> {

        @Override
        public PythonClassificationExecutionPipelineProcessor build() {
            return new PythonClassificationExecutionPipelineProcessor(this);
        }

    }

}
