/*
 * Stores its arguments as exactly one parameter, so the dimension adds one combination. A single
 * argument is kept as it is, and several are gathered into one list.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

import java.util.ArrayList;
import java.util.List;

/**
 * Either single value or a heterogeneous set
 */
public class FixedSetDimension extends Dimension {

	public FixedSetDimension(Object... objects) {
		if (objects.length == 1) {
			parameters.add(new Parameter(objects[0]));
		} else {
			List<Object> list = new ArrayList<>();
			for (Object object : objects) {
				if (object instanceof Dimension) {
					// Nested dimensions are rejected only when there are several arguments; a
					// single argument is never checked.
					throw new IllegalArgumentException();
				}
				list.add(object);
			}
			parameters.add(new Parameter(list));
		}
	}
}
