/*
 * Detects a stream's charset by feeding it in 4096-byte chunks to juniversalchardet's
 * UniversalDetector, falling back to UTF-8 when nothing is detected. The file overload opens a
 * stream and hands it to the stream overload, which closes it.
 */
package com.zallero.dorsadex.utils.encoding;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.mozilla.universalchardet.UniversalDetector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Encoding detection implementation which uses juniversalchardet's {@link UniversalDetector} for
 * encoding detection. Falls back to UTF-8 when no encoding can be detected.
 *
 */
@Component
public class JucdEncodingDetector implements EncodingDetector {
    private static final Logger logger = LoggerFactory.getLogger(JucdEncodingDetector.class);

    @Override
    public String detectEncoding(InputStream fileStream) throws IOException {
        try {
            UniversalDetector encodingDetector
                    = new UniversalDetector(null);
            byte[] bytes = new byte[4096];
            int read;
            // The loop ends at end of stream or once the detector reports it is done, so large
            // inputs need not be read whole.
            while ((read = fileStream.read(bytes)) > 0 && !encodingDetector.isDone()) {
                encodingDetector.handleData(bytes, 0, read);
            }
            encodingDetector.dataEnd();
            String encoding = encodingDetector.getDetectedCharset();
            encodingDetector.reset();

            if (encoding == null) {
                logger.debug("Failed to detect encoding, so used default one {}", UTF_8.name());
                encoding = UTF_8.name();
            }
            logger.debug("Detected encoding : {}", encoding);
            return encoding;
        } finally {
            // The caller's stream is closed here, so callers cannot reuse it afterwards.
            IOUtils.closeQuietly(fileStream);
        }
    }

    @Override
    public String detectEncoding(File file) throws IOException {
        logger.trace("Encoding detection for file '{}'", file.getAbsolutePath());
        InputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return detectEncoding(fis);
        } finally {
            // fis stays null if the FileInputStream constructor throws, so close is skipped; a
            // second close after the inner close is harmless for a FileInputStream.
            if (fis != null) {
                fis.close();
            }
        }
    }
}
