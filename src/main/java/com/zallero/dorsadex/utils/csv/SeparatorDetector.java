package com.zallero.dorsadex.utils.csv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Separator detector interface
 *
 */
public interface SeparatorDetector {
    /**
     * Try to detect separator char from given input stream
     */
    char detectSeparator(InputStream fileStream, String encoding) throws IOException;

    /**
     * Try to detect separator char from given file
     */
    char detectSeparator(File file, String encoding) throws IOException;
}
