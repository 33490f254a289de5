/*
 * Writes a task's results as one RFC 4180 CSV file named by the subclass inside the output
 * directory given to init. Subclasses supply the header through columns() and the rows through
 * printRows().
 */
package com.dorsadex.nlp.uima.workflow.task.historical;

import com.google.common.io.Files;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public abstract class CsvHistoricalTask implements HistoricalTask {

    protected Path filePath;

    @Override
    public void init(String connectionPath) {
        // flush depends on this path, so init must run first.
        filePath = Paths.get(connectionPath).resolve(getFileName());
    }

    protected abstract String getFileName();

    @Override
    public void flush() throws IOException {
        // The file is rewritten on each flush with the header from columns(). Try-with-resources
        // closes the printer and its writer even when printRows throws.
        try (
                CSVPrinter printer = new CSVPrinter(
                        Files.newWriter(filePath.toFile(), StandardCharsets.UTF_8),
                        CSVFormat.RFC4180.withHeader(columns()))
        ) {
            printRows(printer);
        }
    }

    protected abstract void printRows(CSVPrinter printer) throws IOException;

    protected abstract String[] columns();

}
