/*
 * Trains and stores a liblinear classifier whose features are FeatureNode arrays and whose string
 * outcomes are encoded as integers. trainClassifier runs liblinear's command-line Train on the
 * training-data and model files in one directory. packageClassifier adds the model file to a jar
 * after the base entries. unpackageClassifier reads the entries back in the same order and sets
 * model, which newClassifier wraps with the encoders.
 */
package com.dorsadex.nlp.uima.liblinear;

import com.dorsadex.mlbridge.ml.ClassifierBuilder;
import com.dorsadex.mlbridge.ml.classifier.jar.EncodingJarClassifierBuilder;
import com.dorsadex.mlbridge.util.JarStreams;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import de.bwaldvogel.liblinear.FeatureNode;
import de.bwaldvogel.liblinear.InvalidInputDataException;
import de.bwaldvogel.liblinear.Model;
import de.bwaldvogel.liblinear.Train;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibLinearStringOutcomeClassifierBuilder extends EncodingJarClassifierBuilder<FeatureNode[], String, Integer> implements
        ClassifierBuilder<FeatureNode[], String, Integer> {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String MODEL_TRAINING_DATA = "training-data.liblinear";
    private static final String MODEL_NAME = "model.liblinear";

    protected Model model;

    @Override
    protected LibLinearStringOutcomeClassifier newClassifier() {
        return new LibLinearStringOutcomeClassifier(featuresEncoder, outcomeEncoder, model);
    }

    @Override
    public File getTrainingDataFile(File outputDir) {
        return new File(outputDir, MODEL_TRAINING_DATA);
    }

    @Override
    public void trainClassifier(File modelDataDir, String... args) {
        // The caller's options are kept first and the two paths are appended. For example,
        // {"-s","0"} becomes {"-s","0",<dir>/training-data.liblinear,<dir>/model.liblinear}, the
        // input-then-output order that Train expects after its options.
        args = Arrays.copyOf(args, args.length + 2);
        args[args.length - 2] = getTrainingDataFile(modelDataDir).getPath();
        args[args.length - 1] = getModelFile(modelDataDir).getPath();
        try {
            Train.main(args);
        } catch (IOException | InvalidInputDataException e) {
            logger.error("Couldn't train classifier {}", modelDataDir);
            // The checked failures are rethrown as SdkException, so callers do not declare them.
            throw new SdkException(e);
        }
    }

    @Override
    protected void packageClassifier(File modelDataDir, JarOutputStream jarOut) throws IOException {
        super.packageClassifier(modelDataDir, jarOut);
        JarStreams.putNextJarEntry(jarOut, MODEL_NAME, getModelFile(modelDataDir));
    }

    @Override
    protected void unpackageClassifier(JarInputStream jarInput) throws IOException {
        // The base entries must be read first, matching the order in which packageClassifier wrote
        // them, or the model entry will not be the next one in the stream.
        super.unpackageClassifier(jarInput);
        JarStreams.getNextJarEntry(jarInput, MODEL_NAME);
        // Reads the model straight from the jar stream positioned at the model entry; model stays
        // unset until this runs.
        model = Model.load(new InputStreamReader(jarInput));
    }

    private static File getModelFile(File outputDir) {
        return new File(outputDir, MODEL_NAME);
    }
}
