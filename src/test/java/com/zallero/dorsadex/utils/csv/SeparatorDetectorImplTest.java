/*
 * Checks which separator detectSeparator picks for a CSV file: the one that splits every row into
 * the same number of columns, and on a tie between candidates the test expects ','.
 */
package com.zallero.dorsadex.utils.csv;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SeparatorDetectorImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SeparatorDetector detector = new SeparatorDetectorImpl();

    @Test
    public void separatorGivingConsistentColumnsWins() throws Exception {
        // ',' appears only inside quoted fields, so it does not split the rows evenly
        File file = write("name;city;note\nAnn;Oslo;\"a, b\"\nBob;Rome;\"c, d\"\n");
        // With ';' every row has three columns.
        assertEquals(';', detector.detectSeparator(file, "UTF-8"));
    }

    @Test
    public void equalColumnCountsGoToTheFirstSeparatorListed() throws Exception {
        File file = write("a|b,c\nd|e,f\n");
        // Both '|' and ',' split each row into two columns here.
        assertEquals(',', detector.detectSeparator(file, "UTF-8"));
    }

    private File write(String content) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
