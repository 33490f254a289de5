/*
 * Turns the first sheet of an Excel workbook, given as .xlsx or .xls bytes, into CSV text encoded
 * as UTF-8 bytes. Both public methods parse the bytes with the matching POI workbook type and pass
 * it to fromExcelFormat, which writes one CSV record per row.
 */
package com.dorsadex.utils.excel;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CsvConverter {

    private CsvConverter(){}

    public static byte[] fromXlsx(byte[] readAllBytes) throws IOException {
        return fromExcelFormat(new XSSFWorkbook(new ByteArrayInputStream(readAllBytes)));
    }

    public static byte[] fromXls(byte[] readAllBytes) throws IOException {
        return fromExcelFormat(new HSSFWorkbook(new ByteArrayInputStream(readAllBytes)));
    }

    private static byte[] fromExcelFormat(Workbook workbook) throws IOException {
        //Get first sheet from the workbook
        final Sheet sheet = workbook.getSheetAt(0);

        final StringWriter sw = new StringWriter();

        final CSVWriter csvWriter = new CSVWriter(sw, CSVWriter.DEFAULT_SEPARATOR);

        //Iterate through each rows from first sheet
        Iterator<Row> rowIterator = sheet.iterator();
        // The row and cell iterators visit only rows and cells that exist in the sheet. Fields are
        // written in iteration order, with no placeholder for a cell that was never created.
        while(rowIterator.hasNext()) {
            Row row = rowIterator.next();

            List<String> records = new ArrayList<String>();
            //For each row, iterate through each columns
            Iterator<Cell> cellIterator = row.iterator();
            while(cellIterator.hasNext()) {
                Cell cell = cellIterator.next();

                switch(cell.getCellType()) {
                    case Cell.CELL_TYPE_BOOLEAN:
                        records.add(cell.getBooleanCellValue() + "");
                        break;
                    // Numbers are always written as doubles, so an integer cell holding 5 becomes
                    // 5.0.
                    case Cell.CELL_TYPE_NUMERIC:
                        records.add(cell.getNumericCellValue() + "");
                        break;
                    case Cell.CELL_TYPE_STRING:
                        records.add(cell.getStringCellValue());
                        break;
                    case Cell.CELL_TYPE_BLANK:
                        records.add("");
                        break;
                    default:
                        // Other types, such as formulas and errors, use the cell's toString text.
                        records.add(cell.toString());
                }
            }
            csvWriter.writeNext(records.toArray(new String[records.size()]));
        }
        // The whole CSV is built in the StringWriter's memory before it is encoded.
        return sw.getBuffer().toString().getBytes("UTF-8");
    }
}
