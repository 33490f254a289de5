package com.dorsadex.utils.spreadsheet.export.cell;

/**
 * Implementations are created reflectively from their class and need a public no-argument
 * constructor.
 */
@FunctionalInterface
public interface ICellToStringConverter<T> {
	/**
	 * Converter obj to string value
	 *
	 * @param obj
	 * 		- object that must to be converter
	 * @return
	 * 		- string representation value of {@code obj}
	 */
	String convert(T obj);
}
