/*
 * Builds SQL-style lists of quoted literals. For example, values a and O'Neil with the default
 * comma give 'a','O''Neil'.
 */
package com.dorsadex.utils.lang;

import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;

public class QueryCreationHelper {
	public static String joinWithQuotation(Collection<?> c, String delimiter) {
		// Single quotes inside a value are doubled so the value stays one literal
		Function<Object, String> mapper = (value) -> '\'' + value.toString().replace("'", "''") + '\'';
		// An empty collection yields an empty string, and a null element throws
		// NullPointerException.
		return c.stream().map(mapper).collect(Collectors.joining(delimiter));
	}

	public static String joinWithQuotation(Collection<?> c) {
		return joinWithQuotation(c, ",");
	}
}
