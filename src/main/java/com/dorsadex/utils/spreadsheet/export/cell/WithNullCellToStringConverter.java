/*
 * Renders values with toString, but writes the literal text NULL in place of a null value.
 */
package com.dorsadex.utils.spreadsheet.export.cell;

import java.util.Objects;

public class WithNullCellToStringConverter implements ICellToStringConverter<Object> {
	private static final String NULL_VALUE = "NULL";

	@Override
	public String convert(Object value) {
		return Objects.isNull(value) ? NULL_VALUE : value.toString();
	}
}
