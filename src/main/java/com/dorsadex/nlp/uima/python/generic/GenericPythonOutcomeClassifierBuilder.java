/*
 * Trains, packages and loads generic Python classifiers inside the jar-based classifier framework.
 * Training instantiates the named serializer, fits the Python model on the LibLinear-format data
 * file and saves it as model.python. It then stamps a random cache key into the manifest.
 * Packaging appends the model after the base entries, and unpackaging reads it back in the same
 * order. Loading resolves a cache key from the jar manifest or the training directory and fetches
 * the classifier through ExecutionCacheClassifierService. As a result, models with the same key
 * share one Python instance.
 */
package com.dorsadex.nlp.uima.python.generic;

import com.google.common.base.Preconditions;
import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.mlbridge.ml.ClassifierBuilder;
import com.dorsadex.mlbridge.ml.classifier.jar.EncodingJarClassifierBuilder;
import com.dorsadex.mlbridge.util.JarStreams;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericPythonOutcomeClassifierBuilder extends EncodingJarClassifierBuilder<FeatureNode[], String, Integer>
        implements ClassifierBuilder<FeatureNode[], String, Integer> {

    private static final Logger logger = LoggerFactory.getLogger(GenericPythonOutcomeClassifierBuilder.class);

    private static final ExecutionCacheClassifierService cacheService = ExecutionCacheClassifierService.getInstance();
    /**
     * The manifest's Implementation-Version attribute is reused to carry the per-training cache
     * key.
     */
    private static final Attributes.Name ATTR_CACHE_KEY = Attributes.Name.IMPLEMENTATION_VERSION;
    private BasePythonClassifier classifier;
    private String cacheKey;

    @Override
    protected GenericPythonOutcomeClassifier newClassifier() {
        return new GenericPythonOutcomeClassifier(featuresEncoder, outcomeEncoder, classifier);
    }

    /**
     * Parameters are the serializer class name, then the model name, then key/value pairs; ["a.S",
     * "m", "k", "v"] yields arguments {modelName=m, k=v}.
     */
    public void trainClassifier(File classifierDirectory, String... parameters) {
        Preconditions.checkArgument(parameters.length >= 2, "Too short args list: %s", parameters.length);

        String serializerClassName = parameters[0];
        String modelName = parameters[1];
        BasePythonClassifierSerializer serializer;
        try {
            serializer = (BasePythonClassifierSerializer) Class.forName(serializerClassName).newInstance();
        }catch (InstantiationException | IllegalAccessException | ClassNotFoundException e){
            throw new SdkException(e);
        }

        Path dataFile = getTrainingDataFile(classifierDirectory).toPath();
        Path modelFile = classifierDirectory.toPath().resolve(getModelFileName());

        long startTrainingTime = System.currentTimeMillis();
        Map<String, String> arguments = new HashMap<>();
        arguments.put("modelName", modelName);
        for (int i = 2; i < parameters.length; i += 2) {
            arguments.put(parameters[i], parameters[i + 1]);
        }

        // Setting the flag makes later loads bypass the cache and lets close release Python
        // resources during training.
        ExecutionCacheClassifierService.getInstance().setTraining(true);
        this.classifier = serializer.loadFromMap(classifierDirectory.toPath(), arguments);
        this.classifier.init();

        // The data file is read as SVM-format with one-based indices, matching the +1 label shift
        // used when scoring.
        classifier.fit(dataFile, DatasetFormatType.SVM_ONE_BASED);
        SerializeUtils.save(this.classifier, modelFile);
        // Releases the training instance after saving; loading later deserialises model.python
        // into a fresh object.
        this.classifier.close();
        // A new UUID per training run gives each packaged model a distinct cache key.
        this.manifest.getMainAttributes().put(ATTR_CACHE_KEY, UUID.randomUUID().toString());
        logger.info("Train script total time {} ms", (System.currentTimeMillis() - startTrainingTime));
    }

    @Override
    public Classifier loadClassifier(InputStream inputStream) throws IOException {
        // Without a manifest key, the previous key is kept, for example the directory path set by
        // loadClassifierFromTrainingDirectory.
        this.cacheKey = resolveCacheKey(inputStream, this.cacheKey);

        // On a cache hit the supplier does not run, so the stream is not read and no model is
        // deserialised.
        GenericPythonOutcomeClassifier classifier = cacheService.getOrCreate(this.cacheKey, () -> {
            try {
                return (GenericPythonOutcomeClassifier) super.loadClassifier(inputStream);
            } catch (IOException e) {
                throw new SdkException(e);
            }
        });
        return classifier;
    }

    @Override
    protected void packageClassifier(File classifierDirectory, JarOutputStream output) throws IOException {
        super.packageClassifier(classifierDirectory, output);
        // The model entry comes after the base entries, and unpackageClassifier expects this
        // order.
        JarStreams.putNextJarEntry(output, getModelFileName(), new File(classifierDirectory, getModelFileName()));
    }

    @Override
    protected void unpackageClassifier(JarInputStream input) throws IOException {
        super.unpackageClassifier(input);
        JarStreams.getNextJarEntry(input, getModelFileName());
        // The deserialised classifier is held in the field for newClassifier to wrap.
        this.classifier = (BasePythonClassifier) SerializeUtils.load(input);
    }

    @Override
    public GenericPythonOutcomeClassifier loadClassifierFromTrainingDirectory(File classifierDirectory) throws IOException {
        // The absolute directory path is the cache key, so two loads from one directory share a
        // classifier.
        this.cacheKey = classifierDirectory.getAbsolutePath();
        return (GenericPythonOutcomeClassifier) super.loadClassifierFromTrainingDirectory(classifierDirectory);
    }

    @Override
    public File getTrainingDataFile(File classifierDirectory) {
        return new File(classifierDirectory, "training-data.liblinear");
    }

    private static String getModelFileName() {
        return "model.python";
    }

    /**
     * Only a JarInputStream carries a manifest; other streams keep the default key, which may be
     * null, and a null key disables caching.
     */
    private static String resolveCacheKey(InputStream inputStream, String defaultCacheKey) {
        String cacheKey = defaultCacheKey;
        if (inputStream instanceof JarInputStream) {
            String cacheKeyValue = ((JarInputStream) inputStream).getManifest().getMainAttributes().getValue(ATTR_CACHE_KEY);
            if (cacheKeyValue != null) {
                cacheKey = cacheKeyValue;
            } else {
                logger.warn("{} wasn't found in manifest. cacheKey: {}", ATTR_CACHE_KEY, cacheKey);
            }
        }
        return cacheKey;
    }
}
