/*
 * Counts and enumerates every combination of a parameter space keyed by name.
 * getAllParameterCombinations expands each dimension through expand, which recursively unfolds
 * nested and related dimensions. It crosses several dimensions stored under one name into combined
 * list values, then appends each name's values to the growing list of maps.
 * calculateTotalCombinations computes the matching count without building the maps.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

import com.google.common.collect.ListMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ParameterCombinationUtil {

	private ParameterCombinationUtil() {

	}

	/**
	 * Given a parameter space calculates the total number of combinations, including those of related dimensions.
	 */
	public static BigDecimal calculateTotalCombinations(final ListMultimap<String, Dimension> parameterSpace) {
		// An empty space counts as 0 combinations, while getAllParameterCombinations returns one
		// empty map for it.
		if (parameterSpace.isEmpty()) {
			return BigDecimal.ZERO;
		}
		// Multiplies together the sizes of all dimensions, each size times the count of its
		// related dimensions. For example, dimensions of sizes 3 and 2 give 6, and a size-2
		// dimension whose related space counts 4 gives 8. The isEmpty check keeps a dimension with
		// no related dimensions from being multiplied by 0.
		return parameterSpace.values().stream().map(dimension -> {
			BigDecimal size = new BigDecimal(dimension.getParameters().size());
			ListMultimap<String, Dimension> relatedDimensions = dimension.getRelatedDimensions();
			if (relatedDimensions.isEmpty()) {
				return size;
			} else {
				return size.multiply(calculateTotalCombinations(relatedDimensions));
			}
		}).reduce(BigDecimal::multiply).orElse(BigDecimal.ZERO);
	}

	/**
	 * @return a list where each element maps parameter names to the values of one combination
	 */
	public static List<Map<String, Object>> getAllParameterCombinations(ListMultimap<String, Dimension> parameterSpace) {
		List<Map<String, Object>> allParamsWithKeys = new ArrayList<>();
		// Starts with one empty map, so the first dimension has a combination to extend; with no
		// dimensions this single empty map is the result.
		allParamsWithKeys.add(new HashMap<>());

		for (Map.Entry<String, Collection<Dimension>> entry : parameterSpace.asMap().entrySet()) {
			String dimName = entry.getKey();
			Collection<Dimension> dimensions = entry.getValue();

			Iterator<Dimension> iterator = dimensions.iterator();
			// A name in asMap always has at least one dimension, so the first next() is always
			// valid.
			List<Parameter> allDimValues = expand(iterator.next());
			while (iterator.hasNext()) {
				// Several dimensions under one name are crossed, so each value becomes a list
				// holding one value from each.
				allDimValues = crossProduct(allDimValues, expand(iterator.next()));
			}

			allParamsWithKeys = appendDimension(allParamsWithKeys, dimName, allDimValues);
		}
		return allParamsWithKeys;

	}

	/**
	 * Expand all the nested dimensions to produce a comprehensive list of all the parameters combinations.
	 * 
	 * @return all combinations for a given dimension
	 */
	static List<Parameter> expand(Dimension dim) {
		List<Parameter> parameters = dim.getParameters();
		// With no related dimensions this yields one empty map, so the loop below runs once over
		// the plain parameters.
		List<Map<String, Object>> dependantDimensionCombinations = getAllParameterCombinations(dim.getRelatedDimensions());
		List<Parameter> expandedList = new ArrayList<>();
		for (Map<String, Object> dependantDimensionCombination : dependantDimensionCombinations) {
			for (Parameter parameter : parameters) {
				Object value = parameter.getValue();
				Map<String, Object> relatedParameters = parameter.getRelatedParameters();
				// A parameter whose value is itself a dimension is replaced by each of that
				// dimension's expanded parameters.
				if (value instanceof Dimension) {
					List<Parameter> expanded = expand((Dimension) value);
					for (Parameter subParam : expanded) {
						Parameter newParameter = new Parameter(subParam.getValue());
						// Later putAll calls overwrite earlier ones. The parameter's own related
						// values beat the nested ones, which beat the related-dimension
						// combination.
						newParameter.getRelatedParameters().putAll(dependantDimensionCombination);
						newParameter.getRelatedParameters().putAll(subParam.getRelatedParameters());
						newParameter.getRelatedParameters().putAll(relatedParameters);
						expandedList.add(newParameter);
					}
				} else {
					Parameter newParameter = new Parameter(value);
					newParameter.getRelatedParameters().putAll(dependantDimensionCombination);
					newParameter.getRelatedParameters().putAll(relatedParameters);
					expandedList.add(newParameter);
				}
			}
		}
		return expandedList;
	}

	private static List<Map<String, Object>> appendDimension(List<Map<String, Object>> allParams,
															 String dimName,
															 List<Parameter> dimParams) {
		// With a single value the existing maps are updated in place, and the count stays the
		// same.
		if (dimParams.size() == 1) {
			Parameter dimParam = dimParams.get(0);
			for (Map<String, Object> params : allParams) {
				params.put(dimName, dimParam.getValue());
				params.putAll(dimParam.getRelatedParameters());
			}
			return allParams;
		}

		// Otherwise each existing map is copied once per value; 2 maps and 3 values give 6,
		// grouped by this dimension's value.
		List<Map<String, Object>> newAllParams = new ArrayList<>();
		for (Parameter dimParam : dimParams) {
			for (Map<String, Object> params : allParams) {
				Map<String, Object> newParams = new HashMap<>(params);
				newParams.put(dimName, dimParam.getValue());
				newParams.putAll(dimParam.getRelatedParameters());
				newAllParams.add(newParams);
			}
		}
		return newAllParams;
	}

	/**
	 * Every pair is concatenated into one list value. For example, a = 1 and b = [x, y] give [1,
	 * x, y].
	 */
	private static List<Parameter> crossProduct(List<Parameter> combA, List<Parameter> combB) {
		List<Parameter> cross = new ArrayList<>();
		for (Parameter a : combA) {
			for (Parameter b : combB) {
				List<Object> value = new ArrayList<>();
				addFlattened(value, a.getValue());
				addFlattened(value, b.getValue());
				cross.add(new Parameter(value));
			}
		}
		return cross;
	}

	private static void addFlattened(List<Object> aggregator, Object object) {
		// Null values are dropped, so they add nothing to the combined list.
		if (object == null) {
			return;
		}
		if (object instanceof Collection<?>) {
			aggregator.addAll((Collection<?>) object);
		} else {
			aggregator.add(object);
		}
	}
}
