package com.dorsadex.nlp.uima.api.parameter.sweeping;

import com.google.common.collect.Lists;

class DoubleRangeDimension extends Dimension {

	@SuppressWarnings("unchecked")
	public DoubleRangeDimension(final String name, final Double from, final Double to, final Double increment) {
		if (from > to) {
			throw new IllegalArgumentException();
		}

		Double value = from;
		// The increment must be positive. The upper bound is always added, so 0.0 to 1.0 by 0.4
		// gives 0.0, 0.4, 0.8, 1.0.
		while (value < to) {
			parameters.add(new Parameter(name == null ? value : Lists.newArrayList(name, String.valueOf(value))));
			value = value + increment;
		}
		parameters.add(new Parameter(name == null ? to : Lists.newArrayList(name, String.valueOf(to))));
	}
}
