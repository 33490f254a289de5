/*
 * Trains, packages and loads GenericPythonOutcomeClassifier models for ClearTK's jar-based
 * pipeline. trainClassifier fits a Python classifier on the LibLinear-format training file, saves
 * it as model.python, and stamps a fresh UUID into the manifest. On load, that UUID, or the
 * training directory path, becomes the key for a process-wide cache, so repeated loads of the same
 * model reuse one classifier. The classifier and cacheKey fields carry state between the train or
 * unpack step and the newClassifier and load calls that follow.
 */
package com.dorsadex.nlp.uima.python.generic;

import com.google.common.base.Preconditions;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.ml.dataset.DatasetFormatType;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifierSerializer;
import com.dorsadex.vds.sdk.util.SerializeUtils;

import de.bwaldvogel.liblinear.FeatureNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.cleartk.ml.jar.ClassifierBuilder_ImplBase;
import org.cleartk.ml.jar.JarStreams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericPythonOutcomeClassifierBuilder extends ClassifierBuilder_ImplBase<GenericPythonOutcomeClassifier, FeatureNode[], String, Integer> {

    private static final Logger logger = LoggerFactory.getLogger(GenericPythonOutcomeClassifierBuilder.class);
    private static final ExecutionCacheClassifierService cacheService = ExecutionCacheClassifierService.getInstance();

    /**
     * Reuses the manifest's Implementation-Version attribute to hold the per-training cache key.
     */
    private static final Attributes.Name ATTR_CACHE_KEY = Attributes.Name.IMPLEMENTATION_VERSION;

    /**
     * Set by trainClassifier or unpackageClassifier, and handed as-is to every classifier built by
     * newClassifier.
     */
    private BasePythonClassifier classifier;
    /**
     * Holds the training directory path after loadClassifierFromTrainingDirectory. loadClassifier
     * replaces it with the manifest value when one is present.
     */
    private String cacheKey;

    @Override
    protected GenericPythonOutcomeClassifier newClassifier() {
        return new GenericPythonOutcomeClassifier(featuresEncoder, outcomeEncoder, classifier);
    }

    /**
     * Arguments are a serializer class name, then a model name, then key/value pairs. For example,
     * ["a.Ser", "m", "C", "1.0"] gives params {modelName=m, C=1.0}. Trailing arguments must come
     * in pairs, or trainArguments[i + 1] runs past the end of the array.
     */
    public void trainClassifier(File modelDirectory, String... trainArguments) throws Exception {
        Preconditions.checkArgument(trainArguments.length >= 2, "Too short args list: %s", trainArguments.length);
        String serializerName = trainArguments[0];
        String modelName = trainArguments[1];
        BasePythonClassifierSerializer serializer = (BasePythonClassifierSerializer) Class.forName(serializerName).newInstance();
        Path pathToDataWriterFolder = getTrainingDataFile(modelDirectory).toPath();
        Path pathToModelFile = modelDirectory.toPath().resolve(modelFileName());
        long startTime = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("modelName", modelName);
        for (int i = 2; i < trainArguments.length; i = i + 2) {
            params.put(trainArguments[i], trainArguments[i + 1]);
        }
        // Set before loading, so close() on classifiers created during training actually releases
        // the Python side.
        cacheService.setTraining(true);
        classifier = serializer.loadFromMap(modelDirectory.toPath(), params);
        classifier.init();

        // Reads the training-data.liblinear file written earlier, whose feature indexes start at
        // 1.
        classifier.fit(pathToDataWriterFolder, DatasetFormatType.SVM_ONE_BASED);
        SerializeUtils.save(classifier, pathToModelFile);
        classifier.close();

        // A new random key per training run keeps cache entries from an older model from being
        // reused for this one.
        manifest.getMainAttributes().put(ATTR_CACHE_KEY, UUID.randomUUID().toString());
        logger.info("Train script total time {} ms", System.currentTimeMillis() - startTime);
    }

    @Override
    public GenericPythonOutcomeClassifier loadClassifier(InputStream jarFile) throws IOException {
        // Falls back to the previously stored cacheKey, which may still be null, when the stream
        // is not a JarInputStream or the manifest lacks the key.
        cacheKey = resolveCacheKey(jarFile, cacheKey);
        return cacheService.getOrCreate(cacheKey, () -> {
            try {
                // Runs only on a cache miss. Its IOException is rethrown wrapped in SdkException.
                return super.loadClassifier(jarFile);
            } catch (IOException e) {
                throw new SdkException(e);
            }
        });
    }

    @Override
    protected void packageClassifier(File modelDirectory, JarOutputStream modelJar) throws IOException {
        super.packageClassifier(modelDirectory, modelJar);
        // Adds the saved Python model after the entries written by the parent. unpackageClassifier
        // reads them back in the same order.
        JarStreams.putNextJarEntry(modelJar, modelFileName(), new File(modelDirectory, modelFileName()));
    }

    @Override
    protected void unpackageClassifier(JarInputStream modelJar) throws IOException {
        super.unpackageClassifier(modelJar);
        JarStreams.getNextJarEntry(modelJar, modelFileName());
        classifier = (BasePythonClassifier) SerializeUtils.load(modelJar);
    }

    @Override
    public GenericPythonOutcomeClassifier loadClassifierFromTrainingDirectory(File trainingDirectory) throws IOException {
        cacheKey = trainingDirectory.getAbsolutePath();
        return super.loadClassifierFromTrainingDirectory(trainingDirectory);
    }

    public File getTrainingDataFile(File modelDirectory) {
        return new File(modelDirectory, "training-data.liblinear");
    }

    private static String modelFileName() {
        return "model.python";
    }

    /**
     * Reads the key from the jar manifest, logs a warning when it is absent, and otherwise returns
     * the default unchanged.
     */
    private static String resolveCacheKey(InputStream jarInputStream, String defaultCacheKey) {
        String resultingCacheKey = defaultCacheKey;
        if (jarInputStream instanceof JarInputStream) {
            JarInputStream modelJar = (JarInputStream) jarInputStream;
            String cacheKeyFromManifest = modelJar.getManifest().getMainAttributes().getValue(ATTR_CACHE_KEY);

            if (cacheKeyFromManifest != null) {
                resultingCacheKey = cacheKeyFromManifest;
            } else {
                logger.warn("{} wasn't found in manifest. cacheKey: {}", ATTR_CACHE_KEY, resultingCacheKey);
            }
        }
        return resultingCacheKey;
    }
}
