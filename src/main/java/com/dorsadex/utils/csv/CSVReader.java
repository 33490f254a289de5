/*
 * Pulls lines from a BufferedReader or from a ByteReader, feeds them to an opencsv parser, and
 * joins the pieces of records whose quoted fields span lines. skipLines is consumed on the first
 * read. hasNext turns false at the end of input and stays false. ByteReader receives this reader
 * on every readLine call, which gives it access to getPosition and setPosition.
 */
package com.dorsadex.utils.csv;

import au.com.bytecode.opencsv.CSVParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV records parsed by opencsv's {@link CSVParser}. Lines come from the reader, or, when a
 * {@link ByteReader} is given as the second reader, record by record from it at the byte position
 * this reader keeps.
 */
public class CSVReader implements Closeable {

    /**
     * Wraps the given reader unless it already is a BufferedReader. close closes only this reader.
     */
    private final BufferedReader br;
    private final Reader lineReader;
    private final CSVParser parser;
    /**
     * Lines still to drop before the first record. They are consumed on the first read, after
     * which this is zero.
     */
    private int skipLines;
    private boolean hasNext = true;
    private Long position = 0L;

    public CSVReader(Reader reader, Reader lineReader) {
        this(reader, lineReader, CSVParser.DEFAULT_SEPARATOR, CSVParser.DEFAULT_QUOTE_CHARACTER,
                CSVParser.DEFAULT_ESCAPE_CHARACTER, 0, CSVParser.DEFAULT_STRICT_QUOTES);
    }

    public CSVReader(Reader reader, Reader lineReader, char separator, char quotechar, char escape, int line,
                     boolean strictQuotes) {
        this.br = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        this.lineReader = lineReader;
        this.parser = new CSVParser(separator, quotechar, escape, strictQuotes);
        // The line argument is the number of leading lines to skip, for example 1 for a header
        // row.
        this.skipLines = line;
    }

    /**
     * Reads the remaining records.
     */
    public List<String[]> readAll() throws IOException, IncorrectLineFormatException {
        List<String[]> all = new ArrayList<>();
        String[] next;
        // Stops at the first null from readNext. An open quote at the end throws instead, and the
        // records read so far are lost with the local list.
        while ((next = readNext()) != null) {
            all.add(next);
        }
        return all;
    }

    /**
     * Reads the next record, which may span several lines inside quotes; null at the end.
     *
     * @throws IncorrectLineFormatException when the input ends inside a quoted field
     */
    public String[] readNext() throws IOException, IncorrectLineFormatException {
        String[] result = null;
        do {
            String nextLine = getNextLine();
            // result is still null when the input ends here, because a partly read record would
            // have left the parser pending.
            if (!hasNext) {
                if (parser.isPending()) {
                    throw new IncorrectLineFormatException("Un-terminated quoted field at end of CSV input");
                }
                return result;
            }
            // parseLineMulti keeps an open quoted field inside the parser. For the lines a,"x and
            // y",b it returns [a] and then [x and y joined, b], which the branch below joins into
            // three fields.
            String[] r = parser.parseLineMulti(nextLine);
            if (result == null) {
                result = r;
            } else if (r.length > 0) {
                // the parser holds a quoted field left open until a later line closes it
                String[] joined = new String[result.length + r.length];
                System.arraycopy(result, 0, joined, 0, result.length);
                System.arraycopy(r, 0, joined, result.length, r.length);
                result = joined;
            }
        } while (parser.isPending());
        return result;
    }

    private String getNextLine() throws IOException {
        // Skipped lines are read the same way as records.
        while (skipLines > 0) {
            skipLines--;
            readLine();
        }
        String nextLine = readLine();
        if (nextLine == null) {
            hasNext = false;
        }
        // Once hasNext is false, this returns null even if the reader yields more lines later.
        return hasNext ? nextLine : null;
    }

    private String readLine() throws IOException {
        if (lineReader instanceof ByteReader) {
            return ((ByteReader) lineReader).readLine(this);
        }
        return br.readLine();
    }

    /**
     * Byte position of the next record when lines come from a {@link ByteReader}.
     */
    public Long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    @Override
    public void close() throws IOException {
        br.close();
    }
}
