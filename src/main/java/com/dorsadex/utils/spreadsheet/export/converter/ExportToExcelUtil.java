/*
 * Builds an in-memory XLSX workbook with one sheet per export context, named by the model class's
 * ExcelSheet annotation. Each sheet gets the annotation's columns that pass the context's filter,
 * ordered by DataColumn.DefaultComparator. It has a header row at index 0 and one row per data
 * object below it. Cells are filled column by column using value functions and converters created
 * once per sheet by ExportToSpreadsheetUtil, and every cell is stored as text. The workbook is
 * returned without being written anywhere.
 */
package com.dorsadex.utils.spreadsheet.export.converter;

import com.dorsadex.utils.spreadsheet.export.ExcelSheet;
import com.dorsadex.utils.spreadsheet.export.ExcelSheet.DataColumn;
import com.dorsadex.utils.spreadsheet.export.ExcelSheet.DataColumn.DefaultComparator;
import com.dorsadex.utils.spreadsheet.export.SpreadsheetExportContext;
import com.dorsadex.utils.spreadsheet.export.cell.ICellToStringConverter;
import com.dorsadex.utils.spreadsheet.export.column.IExportExcelColumnFilter;
import com.dorsadex.utils.spreadsheet.export.exception.ExportToSpreadsheetException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class ExportToExcelUtil extends ExportToSpreadsheetUtil {

	private ExportToExcelUtil() {
		super();
	}

	/**
	 * A null or empty list fails; otherwise sheets are added in list order, and an exception from
	 * any context stops the export with no workbook returned.
	 */
	public static XSSFWorkbook createWorkbook(List<SpreadsheetExportContext> contextList) throws ExportToSpreadsheetException {
		if (CollectionUtils.isEmpty(contextList)) {
			throw new ExportToSpreadsheetException("Context is empty");
		}
		XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
		for (SpreadsheetExportContext context : contextList) {
			createSheetInWorkbook(xssfWorkbook, context);
		}
		return xssfWorkbook;
	}

	/**
	 * Mutates the given workbook and returns the same instance; the caller ignores the return
	 * value.
	 */
	private static <T> XSSFWorkbook createSheetInWorkbook(XSSFWorkbook workbook, final SpreadsheetExportContext<T> context) throws ExportToSpreadsheetException {
		Class<?> clazz = context.getClazz();
		if (!clazz.isAnnotationPresent(ExcelSheet.class)) {
			throw new ExportToSpreadsheetException(
					"Class '" + clazz.getName() + "' is not use annotation '" + ExcelSheet.class.getName() + "'");
		}

		ExcelSheet excelSheetAnnotation = clazz.getAnnotation(ExcelSheet.class);
		XSSFSheet xssfSheet = createSheet(workbook, excelSheetAnnotation);

		DefaultComparator comparator = new DefaultComparator();
		List<DataColumn> sortedByOrderedColumns = getColumnSettings(excelSheetAnnotation, context.getColumnFilter(), comparator);

		int rowNumber = 0;
		// Post-increment passes 0 for the header, leaving rowNumber at 1 so data starts on the
		// second row.
		fillHeader(xssfSheet, sortedByOrderedColumns, rowNumber++);

		List<T> data = context.getData();
		if (CollectionUtils.isEmpty(data)) {
			return workbook;
		}
		fillData(xssfSheet, sortedByOrderedColumns, data, rowNumber);

		return workbook;
	}

	private static XSSFSheet createSheet(XSSFWorkbook xssfWorkbook, ExcelSheet excelSheetAnnotation) {
		// POI rejects a sheet name already used in the workbook, so two contexts whose classes
		// share an ExcelSheet name fail here.
		return xssfWorkbook.createSheet(excelSheetAnnotation.name());
	}

	private static List<DataColumn> getColumnSettings(ExcelSheet excelSheetAnnotation, IExportExcelColumnFilter columnFilter, Comparator<DataColumn> comparator) {
		List<DataColumn> sortedByOrderedColumns = Arrays.stream(excelSheetAnnotation.columns())
				.filter(dc -> columnFilter.pass(dc.headerName())).collect(Collectors.toList());
		sortedByOrderedColumns.sort(comparator);
		return sortedByOrderedColumns;
	}

	private static void fillHeader(XSSFSheet xssfSheet, List<DataColumn> sortedByOrderedColumns, int rowNumber) {
		XSSFRow row = xssfSheet.createRow(rowNumber);
		int columnNumber = 0;
		for (DataColumn dc : sortedByOrderedColumns) {
			XSSFCell cell = row.createCell(columnNumber++);
			cell.setCellValue(dc.headerName());
		}
	}

	/**
	 * Writes data rows starting at rowNumber and returns the next free index, e.g. three objects
	 * starting at 1 fill rows 1 to 3 and return 4.
	 */
	private static <T> int fillData(XSSFSheet xssfSheet, List<DataColumn> sortedByOrderedColumns, List<T> data, int rowNumber)
			throws ExportToSpreadsheetException {
		Map<Class<? extends ICellToStringConverter>, ICellToStringConverter> initCellConverters =
				initCellConverters(sortedByOrderedColumns);
		Map<DataColumn, Function> initCellValuesFunctions =
				initCellValueFunctions(sortedByOrderedColumns);
		for (T obj : data) {
			XSSFRow row = xssfSheet.createRow(rowNumber++);
			int columnNumber = 0;
			for (DataColumn dc : sortedByOrderedColumns) {
				XSSFCell cell = row.createCell(columnNumber++);
				Function cellValueFunction = initCellValuesFunctions.get(dc);
				Object cellValue = cellValueFunction.apply(obj);
				ICellToStringConverter cellConverter = initCellConverters.get(dc.valueConverter());
				// Every cell is set from the converter's String, so numbers and dates land as text
				// cells.
				String parsedCellValue = cellConverter.convert(cellValue);
				cell.setCellValue(parsedCellValue);
			}
		}
		return rowNumber;
	}
}
