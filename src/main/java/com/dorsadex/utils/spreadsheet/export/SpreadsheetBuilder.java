/*
 * Collects export contexts and a target format through chained calls, then hands the collected
 * list to the CSV or Excel exporter that matches the format. Callers may set the type and add
 * sheets in any order before calling build.
 */
package com.dorsadex.utils.spreadsheet.export;

import com.dorsadex.utils.spreadsheet.SpreadsheetType;
import com.dorsadex.utils.spreadsheet.export.converter.ExportToCsvUtil;
import com.dorsadex.utils.spreadsheet.export.converter.ExportToExcelUtil;
import com.dorsadex.utils.spreadsheet.export.exception.ExportToSpreadsheetException;

import java.util.LinkedList;
import java.util.List;

/**
 * Allows to create workbook for {@link SpreadsheetType}.
 *
 */
public class SpreadsheetBuilder {

    /**
     * Sheets keep the order of the addSheet calls, and this same list is what build passes to the
     * exporter.
     */
    private List<SpreadsheetExportContext> sheets = new LinkedList<>();
    private SpreadsheetType spreadsheetType;

    public static SpreadsheetBuilder spreadsheetBuilder() {
        return new SpreadsheetBuilder();
    }

    /**
     * Create spreadsheet by added sheets and spreadsheetType.
     *
     * @return created workbook or stream.
     */
    public Object build() throws ExportToSpreadsheetException {
        // If no type was set, the else branch throws, and its message ends in 'null'.
        if (SpreadsheetType.XLSX == spreadsheetType) {
            return ExportToExcelUtil.createWorkbook(sheets);
        } else if (SpreadsheetType.CSV == spreadsheetType) {
            return ExportToCsvUtil.createWorkbook(sheets);
        } else {
            throw new ExportToSpreadsheetException("Unknown spreadsheet type for export: '" + spreadsheetType + "'");
        }
    }

    public SpreadsheetBuilder withSpreadsheetType(SpreadsheetType spreadsheetType) {
        this.spreadsheetType = spreadsheetType;
        return this;
    }

    public SpreadsheetBuilder addSheet(SpreadsheetExportContext context) {
        sheets.add(context);
        return this;
    }

}
