/*
 * Static helpers for both sides of a model jar. When writing, they copy a file or a stream into a
 * new named entry. When reading, they step to the expected entry, after which the caller reads
 * that entry's bytes from the jar stream itself.
 */
package com.dorsadex.mlbridge.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writes files into and finds entries in the jar a classifier is packaged in.
 */
public final class JarStreams {

    /**
     * Private constructor, so only the static helpers are used.
     */
    private JarStreams() {
    }

    public static void putNextJarEntry(JarOutputStream jarStream, String entryName, File file) throws IOException {
        // Only the file stream is closed here; the jar stream stays open for further entries.
        try (InputStream input = new FileInputStream(file)) {
            putNextJarEntry(jarStream, entryName, input);
        }
    }

    public static void putNextJarEntry(JarOutputStream jarStream, String entryName, InputStream input) throws IOException {
        // Each call opens, fills and closes exactly one entry. The input is read to its end but
        // not closed.
        jarStream.putNextEntry(new JarEntry(entryName));
        IOUtils.copy(input, jarStream);
        jarStream.closeEntry();
    }

    /**
     * Moves the stream to the next entry, which must be the named one; the entry's content is then
     * read from the jar stream itself.
     */
    public static JarEntry getNextJarEntry(JarInputStream jarStream, String entryName) throws IOException {
        JarEntry entry = jarStream.getNextJarEntry();
        // Directory entries are skipped, so only file entries are compared with the expected name.
        while (entry != null && entry.isDirectory()) {
            entry = jarStream.getNextJarEntry();
        }
        // The match is exact on the full path, so dir/encoders.ser does not match encoders.ser.
        // Reaching the end of the jar also throws, and the message then reports no more entries.
        if (entry == null || !entry.getName().equals(entryName)) {
            throw new IOException(String.format("Expected jar entry %s, found %s", entryName,
                    entry == null ? "no more entries" : entry.getName()));
        }
        return entry;
    }
}
