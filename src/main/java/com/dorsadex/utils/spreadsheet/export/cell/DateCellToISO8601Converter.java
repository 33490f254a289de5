package com.dorsadex.utils.spreadsheet.export.cell;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Output pattern is "yyyy-MM-dd HH:mm:ss" in the JVM default time zone, with no zone offset.
 */
public class DateCellToISO8601Converter implements ICellToStringConverter<Date> {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final SimpleDateFormat SDF = new SimpleDateFormat(DATE_FORMAT);

	@Override
	public String convert(Date value) {
		// A null date gives null, which the export writes as an empty cell.
		synchronized (SDF) {
			return value == null ? null : SDF.format(value);
		}
	}
}
