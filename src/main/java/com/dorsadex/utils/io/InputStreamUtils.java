/*
 * Reads a limited number of text lines from a stream using the platform default charset, and
 * closes the stream.
 */
package com.dorsadex.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

public class InputStreamUtils {
    /**
     * Returns the list of first lines from the input stream. The stream is closed afterwards.
     * @param inputStream input stream
     * @param numberOfLines how much lines to get
     * @return first lines
     */
    public static List<String> readFirstLines(InputStream inputStream, int numberOfLines) throws IOException {
        List<String> lines = new ArrayList<>(numberOfLines);
        try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null && reader.getLineNumber() <= numberOfLines) {
                lines.add(line);
            }
        }
        return lines;
    }
}
