/*
 * Static helpers for parameter sweeping: one serializes a parameter map to JSON, one turns a null,
 * a single object or a list into a list, and one flattens a dimension's parameter values.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

import com.cedarsoftware.util.io.JsonWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ParameterSpaceUtil {

	private ParameterSpaceUtil() {
	}

	/**
	 * Any failure from JsonWriter is rethrown unchecked, so callers need no checked exception
	 * handling.
	 */
	public static String serializeParametersToJson(final Map<String, Object> parameters) {
		try {
			return JsonWriter.objectToJson(parameters);
		} catch (Exception e) {
			throw new RuntimeException("Error occurred during workflow parameters serialization", e);
		}
	}

	/**
	 * A tolerant wrapper that can treat singletons and null properly
	 */
	@SuppressWarnings({
			"rawtypes",
			"unchecked"
	})
	public static List wrapAsList(Object objectOrList) {
		// A null becomes an empty immutable list, not a list holding null.
		if (objectOrList == null) {
			return Collections.emptyList();
		}
		if (objectOrList instanceof List) {
			return (List) objectOrList;
		}
		// A single object is wrapped as a one-element fixed-size list.
		return Arrays.asList(objectOrList);
	}

	/**
	 * Flattens one level only: a parameter whose value is the list [a, b] adds a and b, while
	 * other values are added as they are.
	 */
	public static List<Object> getAllValues(Dimension dim) {
		List<Object> dimValues = new ArrayList<>();
		for (Parameter p : dim.getParameters()) {
			Object value = p.getValue();
			if (value instanceof List) {
				dimValues.addAll((List<?>) value);
			} else {
				dimValues.add(value);
			}
		}
		return dimValues;
	}
}
