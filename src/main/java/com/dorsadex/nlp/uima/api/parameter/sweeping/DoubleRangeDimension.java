/*
 * Builds a dimension of evenly spaced doubles from a lower to an upper bound, each stored as a
 * Parameter that is either the bare value or, when a name is given, a name-and-string pair;
 * BigDecimal stepping keeps decimal increments exact.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

import java.math.BigDecimal;

import com.google.common.collect.Lists;

class DoubleRangeDimension extends Dimension {

	@SuppressWarnings("unchecked")
	public DoubleRangeDimension(final String name, final Double from, final Double to, final Double increment) {
		// Equal bounds skip the loop and yield only the single bound.
		if (from > to) {
			throw new IllegalArgumentException();
		}

		BigDecimal current = BigDecimal.valueOf(from);
		final BigDecimal step = BigDecimal.valueOf(increment);
		final BigDecimal limit = BigDecimal.valueOf(to);
		// The increment must be positive. The upper bound is always added, so 0.0 to 1.0 by 0.4
		// gives 0.0, 0.4, 0.8, 1.0.
		while (current.compareTo(limit) < 0) {
			final Double value = current.doubleValue();
			parameters.add(new Parameter(name == null ? value : Lists.newArrayList(name, String.valueOf(value))));
			current = current.add(step);
		}
		parameters.add(new Parameter(name == null ? to : Lists.newArrayList(name, String.valueOf(to))));
	}
}
