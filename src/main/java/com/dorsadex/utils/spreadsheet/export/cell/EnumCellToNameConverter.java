/*
 * Renders an enum constant by its declared name; null stays null.
 */
package com.dorsadex.utils.spreadsheet.export.cell;

public class EnumCellToNameConverter implements ICellToStringConverter<Enum> {
	@Override
	public String convert(Enum value) {
		return value == null ? null : value.name();
	}
}
