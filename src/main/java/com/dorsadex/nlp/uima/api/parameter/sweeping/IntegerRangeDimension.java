/*
 * Lists integers from from up to to by increment, always ending with to: 1 to 5 by 2 gives 1, 3,
 * 5, and 1 to 4 by 2 gives 1, 3, 4. from above to is rejected.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

import com.google.common.collect.Lists;

@SuppressWarnings("unchecked")
class IntegerRangeDimension extends Dimension {

	public IntegerRangeDimension(String name, Integer from, Integer to, Integer increment) {
		if (from > to) {
			throw new IllegalArgumentException();
		}

		Integer value = from;
		while (value < to) {
			// A name turns each value into a [name, "value"] pair instead of the bare integer.
			parameters.add(new Parameter(name == null ? value : Lists.newArrayList(name, String.valueOf(value))));
			value = value + increment;
		}
		parameters.add(new Parameter(name == null ? to : Lists.newArrayList(name, String.valueOf(to))));
	}
}
