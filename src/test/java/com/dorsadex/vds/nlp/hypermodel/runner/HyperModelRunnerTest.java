/*
 * Writes one text document and trains the IeTestingHypermodel for a single field named total, with
 * an empty parameter map. It then checks the model folder written under outputDir.
 */
package com.dorsadex.vds.nlp.hypermodel.runner;

import static org.junit.Assert.assertTrue;

import com.dorsadex.automl.hypermodel.testing.ie.IeTestingHypermodel;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Trains locally through ModelRunner's local overload: HyperModelRunner.runLocally starts the
 * program with HyperModelRunner as its main, which runs the workflow on an embedded engine.
 */
public class HyperModelRunnerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void trainsLocallyWithoutMesosConfig() throws Exception {
        File input = temp.newFolder("training-set");
        Files.write(new File(input, "doc1.txt").toPath(), "Total: 10".getBytes());
        File output = temp.newFolder("eval");
        // The program runLocally starts serves HTTP: a free port, not the default 8080.
        System.setProperty("server.port", "0");

        // run is given a LocalTrainingConfiguration, so no Mesos settings are set or needed.
        new ModelRunner().run(IeTestingHypermodel.class, LocalTrainingConfiguration.builder()
                .inputDir(input.toPath())
                .outputDir(output.toPath())
                .fields(Collections.singletonList(new FieldInfo.Builder("total").build()))
                .parameters(new HashMap<>())
                .build());

        // The model sits under training/output/model within outputDir, with fields.json beside one
        // folder per field code.
        File model = new File(output, "training/output/model/");
        assertTrue(new File(model, "fields.json").isFile());
        assertTrue(new File(model, "total").isDirectory());
    }
}
