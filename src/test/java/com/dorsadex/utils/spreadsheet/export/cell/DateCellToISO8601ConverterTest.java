/*
 * Checks that converting a null date yields a null cell value.
 */
package com.dorsadex.utils.spreadsheet.export.cell;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateCellToISO8601ConverterTest {

    @Test
    public void nullDateGivesAnEmptyCell() {
        assertNull(new DateCellToISO8601Converter().convert(null));
    }
}
