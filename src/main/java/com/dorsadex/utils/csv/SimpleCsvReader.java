/*
 * Reads a whole CSV stream into a list of rows with the opencsv library, optionally dropping the
 * first row as a header. The stream is wrapped in a BOMInputStream so a leading UTF-8 byte order
 * mark does not end up in the first field. It is then decoded with the platform default charset.
 */
package com.dorsadex.utils.csv;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that provides generic functionality to read CSV files.
 *
 */
public final class SimpleCsvReader {
    private static final Logger logger = LoggerFactory.getLogger(SimpleCsvReader.class);

    private SimpleCsvReader() {
        // empty
    }

    public static List<String[]> readLines(InputStream inputStream, boolean ignoreHeader) {
        try {
            au.com.bytecode.opencsv.CSVReader reader = createReaderFromStream(inputStream);
            return readLine(ignoreHeader, reader);
        } catch (Exception e) {
            logger.warn("Failed to read CSV lines for stream", e);
            return Collections.emptyList();
        }
    }

    private static au.com.bytecode.opencsv.CSVReader createReaderFromStream(InputStream inputStream) {
        final InputStreamReader streamReader = new InputStreamReader(new BOMInputStream(inputStream));
        return new au.com.bytecode.opencsv.CSVReader(streamReader);
    }

    private static List<String[]> readLine(boolean ignoreHeader, au.com.bytecode.opencsv.CSVReader reader)
            throws IOException {
        if (ignoreHeader) {
            reader.readNext();
        }
        return reader.readAll();
    }
}
