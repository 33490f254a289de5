/*
 * Builds VowpalWabbit string-outcome classifiers on top of the generic Python-backed builder. It
 * supplies the training-data and model file names, and adapts the training arguments to the number
 * of classes. Before training, the class count is the line count of outcome-lookup.txt in the
 * training directory, which VowpalWabbitOutcomeEncoder.finalizeOutcomeSet writes with one line per
 * outcome. That file must therefore exist before trainClassifier runs. Loaded classifiers come
 * from cacheService under cacheKey, with closeForce handed over for that instance.
 */
package com.dorsadex.nlp.uima.python.vowpal;

import com.dorsadex.nlp.uima.vowpal.NameNumber;
import com.google.common.base.Preconditions;
import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.nlp.uima.python.generic.BasePythonOutcomeClassifierBuilder;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.ml.vw.VowpalWabbitClassifier;
import com.dorsadex.vds.sdk.ml.vw.VowpalWabbitClassifierSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class VowpalWabbitStringOutcomeClassifierBuilder extends BasePythonOutcomeClassifierBuilder<VowpalWabbitClassifier,
        VowpalWabbitClassifierSerializer, List<NameNumber>> {
    /**
     * Placeholder token, replaced in every argument whenever the class count is not exactly two.
     */
    public static final String NUMBER_OF_CLASSES = "${numOfClasses}";

    @Override
    protected Classifier<String> newClassifier() {
        return new VowpalWabbitStringOutcomeClassifier(
                this.classifier,
                this.outcomeEncoder,
                this.featuresEncoder
        );
    }

    /**
     * just before VW training should change the number of classes:
     * for two classes the reduction arguments are removed,
     * otherwise the number of classes is substituted into the arguments
     */
    @Override
    public void trainClassifier(File trainingDirectory, String... args) {
        // Fewer than two arguments throws IllegalArgumentException before the lookup file is read.
        Preconditions.checkArgument(args.length >= 2, "Too short args list: %s", args.length);
        String[] updatedArgs;
        try {
            File outcomeEncoder = new File(trainingDirectory, "outcome-lookup.txt");
            // Every line counts, including blank ones, so the file must hold only the encoder's
            // lines.
            int numOfClasses = FileUtils.readLines(outcomeEncoder, StandardCharsets.UTF_8).size();
            if (numOfClasses == 2) {
                updatedArgs = stripReductionArgs(args);
            } else {
                updatedArgs = substituteClassCount(args, numOfClasses);
            }
        } catch (IOException e) {
            // A missing or unreadable lookup file stops training with an SdkException.
            throw new SdkException("Problem with getting VowpalWabbit number of classes", e);
        }
        super.trainClassifier(trainingDirectory, updatedArgs);
    }

    @Override
    public Classifier<String> loadClassifier(InputStream inputStream) throws IOException {
        // The key is recomputed from the stream and the previous key before the cache lookup.
        cacheKey = getCacheKey(inputStream, cacheKey);

        // The supplier runs only when nothing is cached under the key. It cannot throw checked
        // exceptions, so an IOException is wrapped in SdkException.
        VowpalWabbitStringOutcomeClassifier outcomeClassifier = cacheService.getOrCreate(cacheKey,
                () -> {
                    try {
                        return (VowpalWabbitStringOutcomeClassifier) super.loadClassifier(inputStream);
                    } catch (IOException e) {
                        throw new SdkException(e);
                    }
                },
                VowpalWabbitStringOutcomeClassifier::closeForce);
        return outcomeClassifier;
    }

    @Override
    public VowpalWabbitStringOutcomeClassifier loadClassifierFromTrainingDirectory(File trainingDirectory) throws IOException {
        // the training directory path is used as the cache key
        cacheKey = trainingDirectory.getAbsolutePath();

        return (VowpalWabbitStringOutcomeClassifier) super.loadClassifierFromTrainingDirectory(trainingDirectory);
    }

    @Override
    protected String getTrainingDataFileName() {
        return "training-data.vw";
    }

    @Override
    protected String getModelFileName() {
        return "model.bin";
    }

    /**
     * Removes each argument that exactly matches a reduction name, together with the one argument
     * after it. For example, "oaa", "3", "loss", "logistic" becomes "loss", "logistic". "oaa"
     * clears the flag, "3" is skipped and resets it, and the rest are kept. Matching is on the
     * whole string, so "--oaa" is not removed.
     */
    private static String[] stripReductionArgs(String... args) {
        String REDUCTION_PATTERN = "(oaa|ect|csoaa|wap|csoaa_ldf|wap_ldf|log_multi)";
        List<String> strippedArgs = new ArrayList<>();
        boolean replacement = true;
        for (String arg : args) {
            if (arg.matches(REDUCTION_PATTERN)) {
                replacement = false;
            } else {
                if (replacement) {
                    strippedArgs.add(arg);
                } else {
                    replacement = true;
                }
            }
        }
        return strippedArgs.toArray(new String[0]);
    }

    /**
     * Copies the arguments with the placeholder replaced, then appends "probabilities" and "True".
     * For example, "oaa", "${numOfClasses}" with 4 classes becomes "oaa", "4", "probabilities",
     * "True".
     */
    private static String[] substituteClassCount(String[] args, int numOfClasses) {
        String[] updatedArgs = new String[args.length + 2];
        for (int i = 0; i < args.length; i++) {
            updatedArgs[i] = args[i].replace(NUMBER_OF_CLASSES, String.valueOf(numOfClasses));
        }
        updatedArgs[args.length] = "probabilities";
        updatedArgs[args.length + 1] = "True";
        return updatedArgs;
    }
}
