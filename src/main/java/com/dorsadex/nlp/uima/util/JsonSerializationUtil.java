/*
 * Converts whole object graphs to and from JSON with json-io, targeting a file path, a File, a
 * stream or a String. The path and File overloads only open buffered streams and delegate to the
 * stream overloads, so all writes share the static ARGS options and all reads share the same
 * reader options. Reads are cast to whatever type the caller assigns the result to.
 */
package com.dorsadex.nlp.uima.util;

import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializes objects to and from JSON using json-io.
 */
public class JsonSerializationUtil {
    /**
     * Writer options shared by every write. The field-specifier map is created empty.
     */
    private static final Map<String, Object> ARGS = new HashMap<>();

    static {
        Map<String, Object> fieldSpecifiers = new HashMap<>();
        // An empty field-specifier map leaves json-io choosing which fields of each class to
        // write.
        ARGS.put(JsonWriter.FIELD_SPECIFIERS, fieldSpecifiers);
    }

    public static void writeObject(String path, Object obj) throws IOException {
        writeObject(new File(path), obj);
    }

    public static void writeObject(File path, Object obj) throws IOException {
        // Parent folders are created first. Deleting and recreating the file then means the output
        // never contains leftovers from an earlier, longer file.
        Files.createParentDirs(path);
        //noinspection ResultOfMethodCallIgnored
        path.delete();
        //noinspection ResultOfMethodCallIgnored
        path.createNewFile();
        try (FileOutputStream os = new FileOutputStream(path);
             BufferedOutputStream boss = new BufferedOutputStream(os)) {
            writeObject(boss, obj);
        }
    }

    public static void writeObject(OutputStream os, Object obj) throws IOException {
        // Closing the writer when the block ends also closes the stream the caller passed in.
        try (JsonWriter writer = new JsonWriter(os, ARGS)) {
            writer.write(obj);
        }
    }

    public static String writeObjectToString(Object obj) throws IOException {
        return JsonWriter.objectToJson(obj, ARGS);
    }

    public static <T> T readObject(String path) throws IOException {
        return readObject(new File(path));
    }

    public static <T> T readObject(File path) throws IOException {
        try (FileInputStream in = new FileInputStream(path);
             BufferedInputStream bin = new BufferedInputStream(in)) {
            return readObject(bin);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T readObject(InputStream is) throws IOException {
        Map<String, Object> readerArgs = new HashMap<>();
        // A type name in the JSON that cannot be resolved to a class causes an error instead of
        // being read as a plain map.
        readerArgs.put(JsonReader.FAIL_ON_UNKNOWN_TYPE, Boolean.TRUE);
        try (JsonReader reader = new JsonReader(is, readerArgs)) {
            // The cast is unchecked, so a mismatch only shows up as a ClassCastException where the
            // caller uses the result.
            return (T) reader.readObject();
        }
    }

    public static <T> T readObjectFromString(String str) throws IOException {
        // The string is encoded as UTF-8 before parsing.
        final ByteArrayInputStream is = new ByteArrayInputStream(str.getBytes(Charsets.UTF_8));
        return readObject(is);
    }
}
