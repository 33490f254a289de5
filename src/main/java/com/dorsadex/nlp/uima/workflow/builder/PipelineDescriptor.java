/*
 * Holds a builder class, an optional name and string parameters describing one pipeline to build.
 * The name is null when the one-argument constructor is used. Parameters start empty and are added
 * fluently.
 */
package com.dorsadex.nlp.uima.workflow.builder;

import java.util.HashMap;
import java.util.Map;

public class PipelineDescriptor<T extends IPipelineBuilder> {
	private Class<T> pipelineTask;
	private String name;
	private Map<String, String> params = new HashMap<>();

	public PipelineDescriptor(Class<T> pipelineTask) {
		this(pipelineTask, null);
	}

	public PipelineDescriptor(Class<T> pipelineTask, String name) {
		this.pipelineTask = pipelineTask;
		this.name = name;
	}

	public Class<T> getPipelineClass() {
		return pipelineTask;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * A repeated name overwrites the earlier value, and returning this lets calls chain.
	 */
	public PipelineDescriptor<T> addParam(String name, String value) {
		params.put(name, value);
		return this;
	}

}
