/*
 * Builds one CSV text from several export contexts, writing each as a block of rows followed by
 * three blank lines. For each context it checks that the model class carries ExcelSheet. It takes
 * that annotation's columns that pass the context's filter, orders them with
 * DataColumn.DefaultComparator, writes a header row of their names, then one row per data object.
 * Cell text comes from each column's value function and converter, built once per sheet by the
 * shared helpers in ExportToSpreadsheetUtil, and each data cell is CSV-escaped before writing.
 */
package com.dorsadex.utils.spreadsheet.export.converter;

import au.com.bytecode.opencsv.CSVWriter;

import com.dorsadex.utils.spreadsheet.export.ExcelSheet;
import com.dorsadex.utils.spreadsheet.export.ExcelSheet.DataColumn;
import com.dorsadex.utils.spreadsheet.export.ExcelSheet.DataColumn.DefaultComparator;
import com.dorsadex.utils.spreadsheet.export.SpreadsheetExportContext;
import com.dorsadex.utils.spreadsheet.export.cell.ICellToStringConverter;
import com.dorsadex.utils.spreadsheet.export.column.IExportExcelColumnFilter;
import com.dorsadex.utils.spreadsheet.export.exception.ExportToSpreadsheetException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class ExportToCsvUtil extends ExportToSpreadsheetUtil {
	/**
	 * Three newline characters end every sheet, the last included, so two contexts give sheet one,
	 * three line breaks, sheet two, three line breaks.
	 */
	private static final String EMPTY_ROWS_SHEET_SEPARATOR = "\n";
	private static final int EMPTY_ROWS_SHEET_SEPARATOR_COUNT = 3;

	private ExportToCsvUtil() {
		super();
	}

	/**
	 * A null or empty list fails fast; otherwise every context appends to the same StringWriter in
	 * list order, and the first failing context aborts the whole export.
	 */
	public static String createWorkbook(List<SpreadsheetExportContext> contextList) throws ExportToSpreadsheetException {
		if (CollectionUtils.isEmpty(contextList)) {
			throw new ExportToSpreadsheetException("Context is empty");
		}
		try (StringWriter stringWriter = new StringWriter()) {
			for (SpreadsheetExportContext context : contextList) {
				createSheetInWorkbook(stringWriter, context);
				fillSheetSeparator(stringWriter);
			}
			return stringWriter.getBuffer().toString();
		} catch (IOException ex) {
			throw new ExportToSpreadsheetException("Exception during work with StringWriter", ex);
		}
	}

	private static void fillSheetSeparator(StringWriter stringWriter) {
		IntStream.range(0, EMPTY_ROWS_SHEET_SEPARATOR_COUNT).forEach(i -> stringWriter.write(EMPTY_ROWS_SHEET_SEPARATOR));
	}

	private static <T> void createSheetInWorkbook(StringWriter stringWriter, final SpreadsheetExportContext<T> context) throws ExportToSpreadsheetException {
		Class<?> clazz = context.getClazz();
		if (!clazz.isAnnotationPresent(ExcelSheet.class)) {
			throw new ExportToSpreadsheetException(
					"Class '" + clazz.getName() + "' is not use annotation '" + ExcelSheet.class.getName() + "'");
		}
		// Quoting is switched off in the writer itself, so data cells rely on escapeCsv for
		// quoting, while header names are written as they are. Whatever closing this writer does
		// to the shared StringWriter is harmless, since closing a StringWriter has no effect, so
		// later sheets still append.
		try (CSVWriter csvWriter = createSheet(stringWriter)) {
			DefaultComparator comparator = new DefaultComparator();
			List<DataColumn> sortedByOrderedColumns = getColumnSettings(clazz.getAnnotation(ExcelSheet.class), context.getColumnFilter(), comparator);

			fillHeader(csvWriter, sortedByOrderedColumns);

			List<T> data = context.getData();
			// A sheet with no data still gets its header row before returning.
			if (CollectionUtils.isEmpty(data)) {
				return;
			}
			fillData(csvWriter, sortedByOrderedColumns, data);
		} catch (IOException ex) {
			throw new ExportToSpreadsheetException("Exception during work with CSVWriter", ex);
		}
	}

	private static CSVWriter createSheet(StringWriter stringWriter) {
		return new CSVWriter(stringWriter, CSVWriter.DEFAULT_SEPARATOR, CSVWriter.NO_QUOTE_CHARACTER, CSVWriter.NO_QUOTE_CHARACTER);
	}

	private static List<DataColumn> getColumnSettings(ExcelSheet excelSheetAnnotation, IExportExcelColumnFilter columnFilter, Comparator<DataColumn> comparator) {
		List<DataColumn> sortedByOrderedColumns = Arrays.stream(excelSheetAnnotation.columns())
				.filter(dc -> columnFilter.pass(dc.headerName())).collect(Collectors.toList());
		sortedByOrderedColumns.sort(comparator);
		return sortedByOrderedColumns;
	}

	private static void fillHeader(CSVWriter csvWriter, List<DataColumn> sortedByOrderedColumns) {
		String[] headerValues =
				sortedByOrderedColumns.stream()
						.map(DataColumn::headerName)
						.toArray(String[]::new);
		csvWriter.writeNext(headerValues);
	}

	/**
	 * Converter instances and value functions are built once before the loop and reused for every
	 * row.
	 */
	private static <T> void fillData(CSVWriter csvWriter, List<DataColumn> sortedByOrderedColumns, List<T> data) throws ExportToSpreadsheetException {
		Map<Class<? extends ICellToStringConverter>, ICellToStringConverter> initCellConverters =
				initCellConverters(sortedByOrderedColumns);
		Map<DataColumn, Function> initCellValuesFunctions =
				initCellValueFunctions(sortedByOrderedColumns);
		for (T obj : data) {
			String[] dataValues =
					sortedByOrderedColumns.stream()
							.map(dc -> {
								Function cellValueFunction = initCellValuesFunctions.get(dc);
								Object cellValue = cellValueFunction.apply(obj);
								ICellToStringConverter cellConverter = initCellConverters.get(dc.valueConverter());
								String parsedCellValue = cellConverter.convert(cellValue);

								// escapeCsv wraps a value holding a comma, quote or line break in
								// double quotes and doubles inner quotes, e.g. a"b,c becomes
								// "a""b,c"; null stays null.
								return StringEscapeUtils.escapeCsv(parsedCellValue);
							})
							.toArray(String[]::new);
			csvWriter.writeNext(dataValues);
		}
	}
}
