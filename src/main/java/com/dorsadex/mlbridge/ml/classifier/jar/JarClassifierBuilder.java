/*
 * Manages a training directory that holds a manifest and a model.jar for one builder class. The
 * constructor records the concrete class name in the manifest, and saveToTrainingDirectory writes
 * it out. Later, fromTrainingDirectory reads it back and re-creates that class by reflection, so
 * training and packaging can run from the directory alone. packageClassifier writes the jar with
 * the manifest and lets subclasses add entries through a protected hook. loadClassifier reads
 * those entries back through the matching unpack hook, in the same order, and then asks the
 * subclass for the classifier.
 */
package com.dorsadex.mlbridge.ml.classifier.jar;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Builds a classifier from a training directory and packages it into a jar (model.jar) whose
 * manifest names the builder class, so the classifier can be loaded back from the jar alone.
 */
public abstract class JarClassifierBuilder<CLASSIFIER_TYPE> {

    /**
     * Custom main attribute that holds the fully qualified builder class name.
     */
    private static final Attributes.Name CLASSIFIER_BUILDER_ATTRIBUTE_NAME = new Attributes.Name("classifierBuilderClass");

    private static final String MANIFEST_FILE_NAME = "MANIFEST.MF";

    private static final String MODEL_JAR_FILE_NAME = "model.jar";

    protected Manifest manifest;

    public JarClassifierBuilder() {
        // Each new builder starts with its own manifest. getClass gives the runtime subclass, so
        // the concrete builder is recorded, not this abstract type.
        this.manifest = new Manifest();
        Attributes attributes = this.manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.put(CLASSIFIER_BUILDER_ATTRIBUTE_NAME, this.getClass().getName());
    }

    public static File getManifestFile(File trainingDirectory) {
        return new File(trainingDirectory, MANIFEST_FILE_NAME);
    }

    public static File getModelJarFile(File trainingDirectory) {
        return new File(trainingDirectory, MODEL_JAR_FILE_NAME);
    }

    public static JarClassifierBuilder<?> fromTrainingDirectory(File trainingDirectory) throws IOException {
        // Reads the manifest that saveToTrainingDirectory wrote. A missing file surfaces as an
        // IOException when it is opened.
        try (InputStream stream = new BufferedInputStream(new FileInputStream(getManifestFile(trainingDirectory)))) {
            return fromManifest(new Manifest(stream));
        }
    }

    public static JarClassifierBuilder<?> fromManifest(Manifest manifest) {
        String className = manifest.getMainAttributes().getValue(CLASSIFIER_BUILDER_ATTRIBUTE_NAME);
        // A manifest without the attribute fails early with a clear message, instead of failing
        // later in the class lookup.
        if (className == null) {
            throw new SdkException("The manifest names no classifier builder class");
        }
        try {
            // The named class must extend JarClassifierBuilder and have a no-argument constructor.
            // asSubclass throws ClassCastException for other classes, and that exception is not
            // caught below.
            JarClassifierBuilder<?> builder = Class.forName(className).asSubclass(JarClassifierBuilder.class)
                    .getDeclaredConstructor().newInstance();
            // The read manifest replaces the one the constructor built, so every attribute saved
            // with it is kept.
            builder.manifest = manifest;
            return builder;
        } catch (ReflectiveOperationException e) {
            // A missing class, a missing constructor or a constructor that throws all become an
            // SdkException naming the class.
            throw new SdkException(String.format("Cannot create classifier builder %s", className), e);
        }
    }

    /**
     * Trains the classifier of the builder named in the directory's manifest, with the given
     * arguments, and packages it into the directory's model.jar.
     */
    public static void trainAndPackage(File trainingDirectory, String... trainingArguments) throws Exception {
        // Both steps run on the one re-created builder, so any state that training leaves on it is
        // still there when packaging.
        JarClassifierBuilder<?> builder = fromTrainingDirectory(trainingDirectory);
        builder.trainClassifier(trainingDirectory, trainingArguments);
        builder.packageClassifier(trainingDirectory);
    }

    public abstract File getTrainingDataFile(File trainingDirectory);

    public abstract void trainClassifier(File trainingDirectory, String... trainingArguments) throws Exception;

    public void saveToTrainingDirectory(File trainingDirectory) throws IOException {
        // mkdirs also creates missing parents. Its result is ignored, so a failure shows up only
        // when the manifest file cannot be opened.
        trainingDirectory.mkdirs();
        try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(getManifestFile(trainingDirectory)))) {
            manifest.write(stream);
        }
    }

    public void packageClassifier(File trainingDirectory) throws IOException {
        // The jar stream writes the manifest as its first entry, then the hook adds the subclass
        // entries. Try-with-resources closes and finishes the jar even if the hook throws.
        try (JarOutputStream modelStream = new JarOutputStream(
                new BufferedOutputStream(new FileOutputStream(getModelJarFile(trainingDirectory))), manifest)) {
            packageClassifier(trainingDirectory, modelStream);
        }
    }

    public CLASSIFIER_TYPE loadClassifierFromTrainingDirectory(File trainingDirectory) throws IOException {
        // The stream opened here is closed after loading, so the classifier must not depend on it
        // afterwards.
        try (InputStream stream = new BufferedInputStream(new FileInputStream(getModelJarFile(trainingDirectory)))) {
            return loadClassifier(stream);
        }
    }

    /**
     * Reads a packaged classifier; the stream may be a jar stream whose manifest was read already.
     */
    public CLASSIFIER_TYPE loadClassifier(InputStream classifierStream) throws IOException {
        // A JarInputStream passed in is used as it is, so entries the caller already read are not
        // read again. Any other stream is wrapped, and the wrapper reads the manifest first.
        JarInputStream jarStream = classifierStream instanceof JarInputStream
                ? (JarInputStream) classifierStream
                : new JarInputStream(classifierStream);
        unpackageClassifier(jarStream);
        // newClassifier runs only after every unpack hook has read its entries.
        return newClassifier();
    }

    /**
     * Base hook adds no entries. Overrides call super first, which keeps the entries in a fixed
     * order.
     */
    protected void packageClassifier(File trainingDirectory, JarOutputStream modelStream) throws IOException {
        // the manifest is written by the jar stream itself
    }

    /**
     * Overrides call super first, so they read entries in the order they were packaged.
     */
    protected void unpackageClassifier(JarInputStream modelStream) throws IOException {
        // nothing is packaged by default
    }

    /**
     * Called once per load, after unpacking.
     */
    protected abstract CLASSIFIER_TYPE newClassifier();
}
