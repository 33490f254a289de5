/*
 * A named set of dimensions keyed by base name, built by calls to add. Its combinations come from
 * ParameterCombinationUtil, either as a list of parameter maps or as a map keyed by the experiment
 * id that ExperimentIdGenerator computes for each combination.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ParameterSpace {

	private final String name;
	protected final ListMultimap<String, Dimension> dimensions = ArrayListMultimap.create();

	public ParameterSpace() {
		this("unnamed");
	}

	@SuppressWarnings("unchecked")
	public ParameterSpace(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ListMultimap<String, Dimension> getDimensions() {
		return dimensions;
	}

	/**
	 * An unnamed dimension is named after its base name and its position under that name, counted
	 * after insertion. For example, the first dimension added as "lr" becomes "lr_1" and the call
	 * returns "lr/lr_1".
	 */
	public String add(String baseName, Dimension dim) {
		dimensions.put(baseName, dim);
		if (dim.getName() == null) {
			dim.setName(baseName + "_" + dimensions.get(baseName).size());
		}
		return baseName + "/" + dim.getName();
	}

	public boolean isEmpty() {
		return dimensions.isEmpty();
	}

	public List<Map<String, Object>> getParametersCombinations() {
		return ParameterCombinationUtil.getAllParameterCombinations(dimensions);
	}

	public Map<String, Map<String, Object>> getParamCombinationMap() {
		// Collectors.toMap throws IllegalStateException if two combinations get the same
		// experiment id.
		return ParameterCombinationUtil.getAllParameterCombinations(dimensions).stream().
				collect(Collectors.toMap(ExperimentIdGenerator::getExperimentId, m -> m));

	}
}
