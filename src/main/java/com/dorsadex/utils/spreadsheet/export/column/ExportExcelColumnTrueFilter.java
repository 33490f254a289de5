/*
 * Column filter that accepts every header, so all columns export.
 */
package com.dorsadex.utils.spreadsheet.export.column;

public final class ExportExcelColumnTrueFilter implements IExportExcelColumnFilter {
	@Override
	public boolean pass(String headerName) {
		return true;
	}
}
