/*
 * Extends the project's CSVReader so that readNext skips rows whose fields are all blank and
 * returns the first row with content, or null at the end of input. Each readNext call resets the
 * count of rows it skipped. The containsEmptyLines flag stays set once any blank row has been
 * seen. readNextWithoutSkip reads the raw next row and updates neither.
 */
package com.dorsadex.utils.csv;

import com.zallero.mturk.string.utils.StringPredicates;
import com.google.common.collect.Iterables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

public class EmptyRowsSkippingCsvReader extends CSVReader {

    private boolean containsEmptyLines;
    private int skippedLines;

    public EmptyRowsSkippingCsvReader(Reader reader, final Reader lineReader) {
        super(reader, lineReader);
    }

    public EmptyRowsSkippingCsvReader(Reader reader, final Reader lineReader, final char separator, final char quotechar, final char escape, final boolean strictQuotes) {
        super(reader, lineReader, separator, quotechar, escape, 0, strictQuotes);
    }

    public EmptyRowsSkippingCsvReader(BufferedReader reader, final Reader lineReader, final char separator) {
        super(reader, lineReader, separator, '"', '\0', 0, true);
    }

    public String[] readNextWithoutSkip() throws IncorrectLineFormatException, IOException {
        return super.readNext();
    }

    @Override
    public String[] readNext() throws IncorrectLineFormatException, IOException {
        skippedLines = 0;
        boolean skip = true;
        String[] nextLine = null;
        // Example: rows "", "," and "a,b" give [a, b] with getLinesSkipped 2. Blank rows followed
        // by end of input give null with the count still set.
        while (skip && (nextLine = super.readNext()) != null) {
            if (!Iterables.any(Arrays.asList(nextLine), StringPredicates.NOT_BLANK_PREDICATE)) {
                containsEmptyLines = true;
                ++skippedLines;
            } else {
                skip = false;
            }
        }
        return nextLine;
    }

    public boolean containsEmptyLines() {
        return containsEmptyLines;
    }

    public int getLinesSkipped() {
        return skippedLines;
    }
}
