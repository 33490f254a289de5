package com.dorsadex.nlp.uima.workflow.composer;

import com.dorsadex.nlp.uima.workflow.composer.flow.Flow;

import java.util.Map;

public interface ISubWorkflowComposer {

	public static final String PARAM_INPUT_DIR = "inputDirectory";
	public static final String PARAM_OUTPUT_DIR = "outputDirectory";
	public static final String PARAM_RESOURCES_DIR = "resourcesDirectory";

	/**
	 * Composer initialization method. It must prepare composer for work using provided configuration map.
	 */
	void initialize(Map<String, Object> params);

	/**
	 * Adds this composer's steps to the given parent flow.
	 */
	void composeSubFlow(Flow parentFlow);

	/**
	 * Returns a composer so configuration calls can be chained.
	 */
	ISubWorkflowComposer setPrefix(String prefix);

	ISubWorkflowComposer setAllowChildAsSeprateJob(boolean allowAsSeparateJob);

}
