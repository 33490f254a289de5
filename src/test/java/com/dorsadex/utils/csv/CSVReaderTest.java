/*
 * Checks that the CSV reader goes past a blank CRLF line between records instead of stopping
 * there.
 */
package com.dorsadex.utils.csv;

import static org.junit.Assert.assertEquals;

import com.dorsadex.utils.io.ByteArrayInputStreamDelegate;
import com.dorsadex.utils.io.InputStreamReaderImpr;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class CSVReaderTest {

    @Test
    public void blankCrLfLineDoesNotEndTheRecords() throws Exception {
        // Two records with a blank CRLF line between them, so a reader that stopped at the blank
        // line would return only one record.
        InputStreamReaderImpr in = new InputStreamReaderImpr(
                new ByteArrayInputStreamDelegate("a,b\r\n\r\nc,d\r\n".getBytes(StandardCharsets.UTF_8)));
        List<String[]> records = new CSVReader(in, new ByteReader(in)).readAll();
        assertEquals(2, records.size());
        assertEquals("c", records.get(1)[0]);
    }
}
