/*
 * Defines the single operation for turning a parameter map into a runnable pipeline.
 */
package com.dorsadex.nlp.uima.workflow.builder;

import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;

import java.util.Map;

public interface IPipelineBuilder {
	public IPipeline buildPipeline(Map<String, Object> params) throws Exception;
}
