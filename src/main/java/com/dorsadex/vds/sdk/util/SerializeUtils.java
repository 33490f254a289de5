/*
 * Writes one object with Java serialization to a file and reads one back from a stream. Every
 * IOException, and on reading also ClassNotFoundException, is wrapped in the unchecked
 * SdkException.
 */
package com.dorsadex.vds.sdk.util;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Java serialization of SDK models (classifiers) to a file and back from a stream.
 */
public final class SerializeUtils {

    private SerializeUtils() {
    }

    public static void save(Object object, Path path) {
        // Files.newOutputStream with no options creates the file or truncates an existing one.
        // Both streams close at the end of the try, even when writing fails.
        try (OutputStream output = Files.newOutputStream(path);
             ObjectOutputStream objectOutput = new ObjectOutputStream(output)) {
            objectOutput.writeObject(object);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    /**
     * Reads one object; the stream is left open (it may be an entry of a jar being read).
     */
    public static Object load(InputStream input) {
        try {
            // ClassNotFoundException arises when the class of the stored object is not on the
            // classpath.
            return new ObjectInputStream(input).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SdkException(e);
        }
    }
}
