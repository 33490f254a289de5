/*
 * Base of every sweep dimension: an ordered list of candidate parameters plus named related
 * dimensions whose combinations are expanded alongside each parameter. Subclasses fill parameters
 * in their constructors, and ParameterCombinationUtil reads both collections to count and
 * enumerate combinations.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.List;

public abstract class Dimension {

	protected String name;
	protected final List<Parameter> parameters = new ArrayList<>(); // preserve order for scalar parameters
	/**
	 * Several dimensions may be stored under one name; their order fixes the order in which they
	 * are crossed during expansion.
	 */
	protected final ListMultimap<String, Dimension> relatedDimensions = ArrayListMultimap.create(); // preserve order of nested parameters

	public Dimension() {
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public ListMultimap<String, Dimension> getRelatedDimensions() {
		return relatedDimensions;
	}

	public Dimension addRelatedDimension(String relatedDimension, Dimension dimension) {
		relatedDimensions.put(relatedDimension, dimension);
		return this;
	}

	public String getName() {
		return name;
	}

	public Dimension setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public String toString() {
		return "Dimension [name=" + name + "]";
	}

	/**
	 * No default by default; SelectOneDimension overrides this.
	 */
	public List<Integer> getDefaultParameterIndexes() {
		return null;
	}
}
