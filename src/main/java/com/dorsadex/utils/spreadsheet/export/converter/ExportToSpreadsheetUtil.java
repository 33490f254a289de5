/*
 * Holds the steps shared by the spreadsheet exporters: listing a model's column headers and, for a
 * set of DataColumn annotations, building the converter objects and cell value functions each
 * column names. Both are instantiated by reflection from the classes given in the annotation. They
 * are returned as lookup maps that the CSV and Excel exporters consult once per cell.
 */
package com.dorsadex.utils.spreadsheet.export.converter;

import com.dorsadex.utils.spreadsheet.export.ExcelSheet;
import com.dorsadex.utils.spreadsheet.export.ExcelSheet.DataColumn;
import com.dorsadex.utils.spreadsheet.export.ExcelSheet.DataColumn.Source;
import com.dorsadex.utils.spreadsheet.export.cell.ICellToStringConverter;
import com.dorsadex.utils.spreadsheet.export.exception.ExportToSpreadsheetException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ExportToSpreadsheetUtil {

	protected ExportToSpreadsheetUtil() {
	}

	/**
	 * @param clazz
	 * 		- класс модели, над объектами которой выполняется экспорта в excel файл
	 * @param <T>
	 * 		- тип модели
	 * @return список имен столбцов в порядке их объявления в аннотации
	 */
	public static <T> List<String> getColumnNames(Class<T> clazz) throws ExportToSpreadsheetException {
		// No column filter or comparator applies here, unlike in the exporters.
		if (!clazz.isAnnotationPresent(ExcelSheet.class)) {
			throw new ExportToSpreadsheetException(
					"Class '" + clazz.getName() + "' is not use annotation '" + ExcelSheet.class.getName() + "'");
		}

		List<String> result = new ArrayList<>();
		for (DataColumn columnAnnotation : clazz.getAnnotation(ExcelSheet.class).columns()) {
			result.add(columnAnnotation.headerName());
		}
		return result;
	}

	/**
	 * Creates one converter per distinct class, so three columns sharing a converter class share a
	 * single instance; each class needs an accessible no-argument constructor.
	 */
	protected static Map<Class<? extends ICellToStringConverter>, ICellToStringConverter> initCellConverters(List<DataColumn> sortedByOrderedColumns)
			throws ExportToSpreadsheetException {
		Map<Class<? extends ICellToStringConverter>, ICellToStringConverter> result = new HashMap<>();
		for (DataColumn dc : sortedByOrderedColumns) {
			Class<? extends ICellToStringConverter> cls = dc.valueConverter();
			if (!result.containsKey(cls)) {
				try {
					ICellToStringConverter converter = cls.newInstance();
					result.put(cls, converter);
				} catch (InstantiationException | IllegalAccessException ex) {
					throw new ExportToSpreadsheetException("Exception during creating " + cls + " instance", ex);
				}
			}
		}
		return result;
	}

	/**
	 * Keyed by the annotation instance; annotations compare by their member values, so two
	 * identically declared columns map to one entry.
	 */
	protected static Map<DataColumn, Function> initCellValueFunctions(List<DataColumn> sortedByOrderedColumns)
			throws ExportToSpreadsheetException {
		Map<DataColumn, Function> result = new HashMap<>(sortedByOrderedColumns.size());
		for (DataColumn dc : sortedByOrderedColumns) {
			Function cellValueFunction = createCellValueFunction(dc);
			result.put(dc, cellValueFunction);
		}
		return result;
	}

	/**
	 * FIELD sources build the function through a public constructor taking the field name, e.g.
	 * GetFieldValue(fieldName); CALCULATED sources need a no-argument constructor instead.
	 * Reflection failures from either branch are rethrown as ExportToSpreadsheetException.
	 */
	protected static Function createCellValueFunction(DataColumn dc) throws ExportToSpreadsheetException {
		Class<? extends Function> valueFunctionClass = dc.valueFunction();
		Source valueSource = dc.valueSource();
		try {
			Function cellValueFunction;
			if (Source.FIELD == valueSource) {
				String fieldName = dc.fieldName();
				try {
					cellValueFunction =
							valueFunctionClass
									.getConstructor(String.class)
									.newInstance(fieldName);
				} catch (NoSuchMethodException | InvocationTargetException ex) {
					throw new ExportToSpreadsheetException("Exception during create instance of GetFieldValue", ex);
				}
			} else if (Source.CALCULATED == valueSource) {
				cellValueFunction = valueFunctionClass.newInstance();
			} else {
				// Reached for any other Source constant.
				throw new ExportToSpreadsheetException("Unknown case for ExcelSheet.DataColumn.Type '" + valueSource + "'");
			}

			return cellValueFunction;
		} catch (IllegalAccessException | InstantiationException ex) {
			throw new ExportToSpreadsheetException("Exception during create cell value function", ex);
		}
	}
}
