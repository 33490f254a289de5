/*
 * Stores each instance as a Java-serialized object in its own file, named by the caller, inside
 * one output directory, and reads such a directory back as a lazy Iterable. Writing must go
 * through the two-argument write, because the single-argument one throws. Every IO or
 * serialization failure, on writing or reading, surfaces as SdkException.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParallelInstanceDataWriter implements DataWriter<String> {

    private static final Logger logger = LoggerFactory.getLogger(ParallelInstanceDataWriter.class);

    private File outputDirectory;

    public ParallelInstanceDataWriter(File outputDirectory) {
        this.outputDirectory = outputDirectory;

        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }
    }

    public void write(Instance<String> instance, String featureVectorFileName) {
        File instanceFile = new File(outputDirectory, featureVectorFileName);
        // An existing file of the same name is removed first, so rewriting an instance replaces
        // it, and a failed delete aborts the write.
        deleteIfExists(instanceFile);

        try (ObjectOutputStream oos = new ObjectOutputStream(
                new BufferedOutputStream(new FileOutputStream(instanceFile)))) {
            // The instance must be Serializable; otherwise writeObject throws, and the error is
            // rethrown as SdkException.
            oos.writeObject(instance);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    public void write(Instance<String> instance) {
        throw new UnsupportedOperationException("Use write(isntances, fileName)");
    }

    @Override
    public void finish() {

    }

    /**
     * Reads back the instances this writer wrote into a directory, one file each, in file name
     * order. The iterable reads the files anew on every pass.
     */
    @SuppressWarnings("unchecked")
    public static <O> Iterable<Instance<O>> loadFromDirectory(File directory) {
        return () -> {
            // A missing or unreadable directory lists as null, which gives an empty iteration.
            File[] files = directory.listFiles(File::isFile);
            // Files are sorted lexicographically by path name, so "10" comes before "9"; each file
            // is deserialized only when the iterator reaches it, and the cast to Instance is
            // unchecked.
            return Arrays.stream(files == null ? new File[0] : files).sorted()
                    .map(file -> (Instance<O>) readInstance(file)).iterator();
        };
    }

    private static Object readInstance(File file) {
        try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return ois.readObject();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private static void deleteIfExists(File file) {
        try {
            if (file.exists()) {
                // forceDelete throws on failure instead of returning false, so a file that can't
                // be deleted is logged and turned into SdkException.
                FileUtils.forceDelete(file);
            }
        } catch (IOException e) {
            logger.warn("Couldn't delete file {}", file.getAbsolutePath());
            throw new SdkException(e);
        }
    }
}
