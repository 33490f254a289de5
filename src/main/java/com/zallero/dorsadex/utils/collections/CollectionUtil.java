/*
 * Static helpers for widening a long array to doubles and for adding an element only when it is
 * absent.
 */
package com.zallero.dorsadex.utils.collections;

import java.util.Collection;

public class CollectionUtil {
	public static double[] convertLongsToDoubles(long[] values) {
		if (values == null) {
			return null;
		}

		double[] convertedValue = new double[values.length];

		for (int i = 0; i < values.length; i++) {
			convertedValue[i] = values[i];
		}

		return convertedValue;
	}

	public static void addIfNonExists(Collection collection, Object o) {
		// A null collection is ignored, so no exception is raised.
		if (collection != null && !collection.contains(o)) {
			collection.add(o);
		}
	}
}
