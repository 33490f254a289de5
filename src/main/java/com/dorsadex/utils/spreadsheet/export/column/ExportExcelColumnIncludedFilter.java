/*
 * Column filter that lets through only headers present in the given list, matched by exact equals;
 * an empty list drops every column.
 */
package com.dorsadex.utils.spreadsheet.export.column;

import java.util.List;

import org.springframework.util.Assert;

public class ExportExcelColumnIncludedFilter implements IExportExcelColumnFilter {
	private List<String> includedColumns;

	public ExportExcelColumnIncludedFilter(List<String> includedColumns) {
		Assert.notNull(includedColumns, "Columns list for filter must to be not null");

		this.includedColumns = includedColumns;
	}

	@Override
	public boolean pass(String headerName) {
		return includedColumns.contains(headerName);
	}
}
