/*
 * An immutable holder that passes the four paths to the balancer as one object. It neither checks
 * that they exist nor creates them.
 */
package com.dorsadex.nlp.uima.util;

import java.nio.file.Path;

/**
 * The files an IE undersampling balancer works with: the model and encoders of the training
 * folder it reads, and the encoders and outcome lookup it writes to the output model folder.
 */
public class UndersamplingPathsConfiguration {

    /**
     * The first two paths are inputs from the training folder and the last two are outputs in the
     * model folder. The constructor takes them in this same order, and since all four are Paths,
     * swapped arguments still compile.
     */
    private final Path modelPath;
    private final Path encodersFile;
    private final Path encodersOutput;
    private final Path outcomeLookupFile;

    public UndersamplingPathsConfiguration(Path modelPath, Path encodersFile, Path encodersOutput, Path outcomeLookupFile) {
        this.modelPath = modelPath;
        this.encodersFile = encodersFile;
        this.encodersOutput = encodersOutput;
        this.outcomeLookupFile = outcomeLookupFile;
    }

    public Path getModelPath() {
        return modelPath;
    }

    public Path getEncodersFile() {
        return encodersFile;
    }

    public Path getEncodersOutput() {
        return encodersOutput;
    }

    public Path getOutcomeLookupFile() {
        return outcomeLookupFile;
    }
}
