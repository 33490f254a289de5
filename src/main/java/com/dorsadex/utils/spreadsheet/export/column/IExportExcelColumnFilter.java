package com.dorsadex.utils.spreadsheet.export.column;

/**
 * Applied to header names before sorting; a rejected column is missing from both the header and
 * the data rows.
 */
@FunctionalInterface
public interface IExportExcelColumnFilter {
	/**
	 * Method for filter column during data export.
	 *
	 * @param headerName
	 * 		- header name of the column
	 * @return
	 * 		- {@code true} if must to be exported.
	 */
	boolean pass(String headerName);
}
