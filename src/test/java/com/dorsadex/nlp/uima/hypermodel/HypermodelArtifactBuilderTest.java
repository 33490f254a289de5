/*
 * Writes a three-byte worker.jar into a shared lib folder under a temporary root, runs the
 * builder's main for the ensemble hypermodel and inspects the version folder it produces. The
 * first test checks which files appear there and how the GAV is recorded. The second checks that
 * the jar's MD5 is listed in the model description.
 */
package com.dorsadex.nlp.uima.hypermodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds the artifact folder of the ensemble hypermodel: model description, worker configurations,
 * ensemble configuration and the jars of the shared lib folder.
 */
public class HypermodelArtifactBuilderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesTheArtifactFolderOfEachModel() throws Exception {
        File root = folder.getRoot();
        // The SNAPSHOT suffix of this GAV is expected to appear in the description as "-develop".
        File[] versions = buildArtifacts(root, "org.example:bar-models:1.0.0-SNAPSHOT");
        // One GAV gives exactly one version folder.
        assertEquals(1, versions.length);
        Path artifact = versions[0].toPath();
        assertTrue(new String(Files.readAllBytes(artifact.resolve("model.description")), StandardCharsets.UTF_8)
                .contains("\"gav\": \"org.example:bar-models:1.0.0-develop\""));
        assertTrue(Files.isRegularFile(artifact.resolve("application.yml")));
        assertTrue(Files.isRegularFile(artifact.resolve("config/hypermodel.yml")));
        assertTrue(Files.isRegularFile(artifact.resolve("lib/worker.jar")));
        // After the build the shared lib folder at the root no longer exists, while the artifact
        // holds its own lib/worker.jar.
        assertFalse(new File(root, "lib").exists());
    }

    @Test
    public void listsTheChecksumsOfTheSharedJarsInTheModelDescription() throws Exception {
        File version = buildArtifacts(folder.getRoot(), "org.example:bar-models:1.0.0")[0];
        assertTrue(new String(Files.readAllBytes(version.toPath().resolve("model.description")), StandardCharsets.UTF_8)
                .contains("\"worker.jar\": \"" + DigestUtils.md5Hex(new byte[]{1, 2, 3}) + "\""));
    }

    /**
     * Runs the builder's main on a root whose shared lib folder holds worker.jar and returns the
     * version folders written for the ensemble hypermodel.
     */
    private static File[] buildArtifacts(File root, String gav) throws Exception {
        Files.createDirectories(root.toPath().resolve("lib"));
        Files.write(root.toPath().resolve("lib/worker.jar"), new byte[]{1, 2, 3});

        // Reflections finds the classes to scan through URL class loaders, as the repackaged jar's is
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The location of the builder's own classes, a directory or a jar, becomes the only URL of
        // the new loader, whose parent is the current one.
        URL classes = HypermodelArtifactBuilder.class.getProtectionDomain().getCodeSource().getLocation();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{classes}, loader));
        try {
            HypermodelArtifactBuilder.main(new String[]{"ensemble-multi-classification-primary", root.getPath(), gav});
        } finally {
            // The loader is restored in finally, so the URL loader does not leak into later tests
            // even when main throws.
            Thread.currentThread().setContextClassLoader(loader);
        }
        // File.listFiles returns null if main wrote no folder of this name.
        return new File(root, "ensemble-multi-classification-primary").listFiles();
    }
}
