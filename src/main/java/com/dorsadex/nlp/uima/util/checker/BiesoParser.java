/*
 * Opens the file in the constructor and reads its header there to find the column of each of the
 * field's five outcomes. It then streams one BiesoScores per remaining line. All iterators share
 * the one reader, so a second iterator continues where the first stopped, and its first line is
 * consumed when it is created. The file stays open until close, so use the parser in
 * try-with-resources.
 */
package com.dorsadex.nlp.uima.util.checker;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reads the outcome scores file of a document (&lt;document&gt;.fe.csv): a header line naming the
 * outcomes ("B-total,I-total,E-total,S-total,O"), then one line of comma-separated scores per
 * instance, in the order of the features file. Outcomes missing from the header score 0.
 */
public class BiesoParser implements Iterable<BiesoScores>, Closeable {

    /**
     * The split is a plain one with no quoting. String.split drops trailing empty fields, so a
     * short line simply has fewer values.
     */
    private static final String SEPARATOR = ",";

    private final String fieldName;
    private final BufferedReader reader;
    /**
     * Column indexes of B, I, E, S and O, in that order; -1 marks an outcome absent from the
     * header.
     */
    private final int[] columns;

    public BiesoParser(Path biesoPath, String fieldName) throws IOException {
        this.fieldName = fieldName;
        this.reader = Files.newBufferedReader(biesoPath, StandardCharsets.UTF_8);
        String header = reader.readLine();
        // An empty file gives no names, so all five columns are -1. Header names are not trimmed,
        // so " O" does not match "O".
        List<String> names = header == null ? Arrays.asList() : Arrays.asList(header.split(SEPARATOR));
        // Example: the header "O,B-total,S-total" with field total gives the columns {1, -1, -1,
        // 2, 0}.
        this.columns = new int[]{
                names.indexOf("B-" + fieldName),
                names.indexOf("I-" + fieldName),
                names.indexOf("E-" + fieldName),
                names.indexOf("S-" + fieldName),
                names.indexOf("O")};
    }

    @Override
    public Iterator<BiesoScores> iterator() {
        return new Iterator<BiesoScores>() {
            // The first data line is read when the iterator is created, so hasNext only checks the
            // buffered line.
            private String next = readLine();

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public BiesoScores next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                String[] values = next.split(SEPARATOR);
                // The next line is read before this one is parsed, so a read error surfaces from
                // next.
                next = readLine();
                return new BiesoScores(fieldName, value(values, columns[0]), value(values, columns[1]),
                        value(values, columns[2]), value(values, columns[3]), value(values, columns[4]));
            }
        };
    }

    private String readLine() {
        try {
            return reader.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static double value(String[] values, int column) {
        // A missing column or a short line gives 0; a non-numeric value throws
        // NumberFormatException.
        return column < 0 || column >= values.length ? 0 : Double.parseDouble(values[column]);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
