/*
 * Builds a Classifier from a JAR found through classifierJarPath, which is tried first as a
 * classpath resource, then as a URL, then as a file path. The JAR manifest chooses a
 * JarClassifierBuilder, which then loads the classifier from the rest of the same stream.
 * setClassifierJarPath must be called before createClassifier.
 */
package com.dorsadex.mlbridge.ml.classifier.factory;

import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.mlbridge.ml.classifier.jar.JarClassifierBuilder;

import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarInputStream;

public class JarClassifierFactory<O> implements ClassifierFactory<O> {

    public static final String PARAM_CLASSIFIER_JAR_PATH = "classifierJarPath";

    private String classifierJarPath;

    public void setClassifierJarPath(String classifierJarPath) {
        this.classifierJarPath = classifierJarPath;
    }

    @Override
    @SneakyThrows
    public Classifier<O> createClassifier() throws IOException {
        final InputStream jarStream = openClassifierStream();
        try (JarInputStream jis = new JarInputStream(jarStream)) {
            final JarClassifierBuilder classifierBuilder = JarClassifierBuilder.fromManifest(jis.getManifest());
            // The finally block closes the buffered stream as soon as loading ends. The outer
            // try-with-resources then closes the JarInputStream that wraps it.
            try {
                // The cast checks at run time that the loaded object is a Classifier and throws
                // ClassCastException if it is not.
                return Classifier.class.cast(classifierBuilder.loadClassifier(jis));
            } finally {
                jarStream.close();
            }
        }
    }

    private InputStream openClassifierStream() throws IOException {
        InputStream jsonStream = getClass().getResourceAsStream(classifierJarPath);
        if (jsonStream == null) {
            try {
                jsonStream = new URL(classifierJarPath).openStream();
            } catch (MalformedURLException e) {
                jsonStream = new FileInputStream(classifierJarPath);
            }
        }
        return new BufferedInputStream(jsonStream);
    }


    private static Class classifierClass() {
        return Classifier.class;
    }
}
