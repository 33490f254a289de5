package com.dorsadex.nlp.uima.api.parameter.sweeping;

import com.google.common.collect.Lists;

/**
 * A dimension where each parameter pairs the given prefix with one of the given values
 */
public class RangeDimension extends Dimension {

	public RangeDimension(String prefix, String... values) {
		// No values gives no parameters, which counts as zero combinations.
		for (String v : values) {
			parameters.add(new Parameter(Lists.newArrayList(prefix, v)));
		}
	}
}
