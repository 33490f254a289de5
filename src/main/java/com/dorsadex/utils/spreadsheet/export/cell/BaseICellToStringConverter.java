/*
 * Renders any value with its toString, passing null through as null.
 */
package com.dorsadex.utils.spreadsheet.export.cell;

public class BaseICellToStringConverter implements ICellToStringConverter<Object> {
	@Override
	public String convert(Object value) {
		return value == null ? null : value.toString();
	}
}
