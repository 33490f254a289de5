/*
 * Static factory methods for each kind of dimension, plus a reflective index of them. Unnamed
 * integer ranges yield raw values, and named ones yield [name, value] pairs. getMethods groups
 * every public static method that returns a Dimension type by method name, so callers can look up
 * factories such as the range overloads by name.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Factory for different types of dimensions
 */
public class Dimensions {

	private Dimensions() {

	}

	public static DoubleRangeDimension range(final Double from, final Double to, final Double increment) {
		return new DoubleRangeDimension(null, from, to, increment);
	}

	/**
	 * With no name, each parameter is the bare Integer, for example 1, 2, 3.
	 */
	public static IntegerRangeDimension range(final Integer from, final Integer to, final Integer increment) {
		return new IntegerRangeDimension(null, from, to, increment);
	}

	@SuppressWarnings("unchecked")
	public static DoubleRangeDimension range(final String name, final Double from, final Double to, final Double increment) {
		return new DoubleRangeDimension(name, from, to, increment);
	}

	@SuppressWarnings("unchecked")
	public static IntegerRangeDimension range(final String name, final Integer from, final Integer to, final Integer increment) {
		return new IntegerRangeDimension(name, from, to, increment);
	}

	@SuppressWarnings("unchecked")
	public static RangeDimension range(final String name, final String... range) {
		return new RangeDimension(name, range);
	}

	public static FixedSetDimension fixedSet(Object... objects) {
		return new FixedSetDimension(objects);
	}

	public static SelectOneDimension selectOne(Object... objects) {
		return new SelectOneDimension(objects);
	}

	/**
	 * Same as selectOne, with the dimension's name set afterwards.
	 */
	public static SelectOneDimension selectOneNamed(String name, Object... objects) {
		SelectOneDimension dimension = new SelectOneDimension(objects);
		dimension.setName(name);
		return dimension;
	}

	public static SelectSubsetDimension selectSubset(Object... objects) {
		return new SelectSubsetDimension(objects);
	}

	public static BinaryChoiceDimension binaryChoice(Object object) {
		return new BinaryChoiceDimension(object);
	}

	/**
	 * getMethods returns public methods only, and isAssignableFrom also accepts subclasses of
	 * Dimension. Overloads share a name, so every range overload whose return type is a Dimension
	 * type lands under the single key "range".
	 */
	public static ListMultimap<String, Method> getMethods() {
		ListMultimap<String, Method> map = ArrayListMultimap.create();
		for (Method method : Dimensions.class.getMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && Dimension.class.isAssignableFrom(method.getReturnType())) {
				map.put(method.getName(), method);
			}
		}
		return map;
	}
}
