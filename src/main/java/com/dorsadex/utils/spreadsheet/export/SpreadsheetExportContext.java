/*
 * Bundles the row class, the rows to export and a column filter for one sheet, and rejects any
 * null among them at construction.
 */
package com.dorsadex.utils.spreadsheet.export;

import com.dorsadex.utils.spreadsheet.export.column.ExportExcelColumnTrueFilter;
import com.dorsadex.utils.spreadsheet.export.column.IExportExcelColumnFilter;

import java.util.List;
import java.util.Objects;

/**
 * The context for exporting to the spreadsheet.
 *
 */
public class SpreadsheetExportContext<T> {
    private final List<T> data;
    private final Class<T> clazz;
    private final IExportExcelColumnFilter columnFilter;

    public SpreadsheetExportContext(Class<T> clazz, List<T> data) {
        // Supplies an ExportExcelColumnTrueFilter when the caller gives no filter.
        this(clazz, data, new ExportExcelColumnTrueFilter());
    }

    public SpreadsheetExportContext(Class<T> clazz, List<T> data, IExportExcelColumnFilter columnFilter) {
        Objects.requireNonNull(clazz);
        Objects.requireNonNull(data);
        Objects.requireNonNull(columnFilter);
        this.clazz = clazz;
        // The list is kept as passed, not copied, so later changes to it are seen through getData.
        this.data = data;
        this.columnFilter = columnFilter;
    }

    public List<T> getData() {
        return data;
    }

    public Class<T> getClazz() {
        return clazz;
    }

    public IExportExcelColumnFilter getColumnFilter() {
        return columnFilter;
    }


}
