package com.zallero.dorsadex.utils.encoding;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encoding detector interface
 *
 */
public interface EncodingDetector {
    /**
     * Try to detect encoding of given input stream
     */
    String detectEncoding(InputStream fileStream) throws IOException;

    /**
     * Try to detect encoding of given file
     */
    String detectEncoding(File file) throws IOException;
}
