/*
 * A select-one dimension over null at index 0 and the given value at index 1; byDefault(true)
 * picks index 1.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

public class BinaryChoiceDimension extends SelectOneDimension {

	public BinaryChoiceDimension(Object value) {
		super(null, value);
	}

	public BinaryChoiceDimension byDefault(boolean value) {
		byDefault(value ? 1 : 0);
		return this;
	}
}
