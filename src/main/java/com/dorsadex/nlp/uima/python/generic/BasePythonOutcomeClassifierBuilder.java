/*
 * Trains, packages and reloads a Python-backed classifier on top of the jar-based encoding
 * builder. Training creates a serializer by reflection, builds the classifier from a parameter
 * map, fits it on the training-data file, saves it as the model file and stamps a fresh random key
 * into the manifest. Packaging writes that model file after the base entries, and unpackaging
 * reads it back in the same order. The classifier and cacheKey fields are mutable state shared
 * across these steps.
 */
package com.dorsadex.nlp.uima.python.generic;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.pipeline.ExecutionCacheService;
import com.dorsadex.mlbridge.ml.ClassifierBuilder;
import com.dorsadex.mlbridge.ml.classifier.jar.EncodingJarClassifierBuilder;
import com.dorsadex.mlbridge.util.JarStreams;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifierSerializer;
import com.dorsadex.vds.sdk.util.SerializeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasePythonOutcomeClassifierBuilder<T extends BasePythonClassifier, S extends BasePythonClassifierSerializer<T>, F>
    extends EncodingJarClassifierBuilder<F, String, Integer> implements ClassifierBuilder<F, String, Integer> {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Reuses the standard Implementation-Version manifest attribute to carry the cache key.
   */
  private static final Attributes.Name ATTR_CACHE_KEY = Attributes.Name.IMPLEMENTATION_VERSION;

  /**
   * A single instance obtained once per class load and shared by every builder subclass.
   */
  protected static final ExecutionCacheService cacheService = ExecutionCacheService.getInstance();

  protected T classifier;

  protected String cacheKey;

  // args: serializer class name, model name, then key/value parameter pairs
  public void trainClassifier(File trainDirectory, String... args) {
    // Extra arguments after the first two are read in key/value pairs; an odd number of them makes
    // args[i + 1] run past the end and throw.
    Preconditions.checkArgument(args.length >= 2, "Too short args list: %s", args.length);

    String serializer = args[0];
    String modelName = args[1];

    BasePythonClassifierSerializer<T> classifierSerializer = createClassifierSerializerInstance(serializer);

    Path trainingDataFile = getTrainingDataFile(trainDirectory).toPath();
    Path modelFile = trainDirectory.toPath().resolve(getModelFileName());

    long start = System.currentTimeMillis();
    Map<String, String> parameters = new HashMap<>();

    parameters.put("modelName", modelName);
    // For args {"x.Ser", "m", "C", "1.0"} the map becomes {modelName=m, C=1.0}; a pair with key
    // "modelName" would overwrite the model name.
    for (int i = 2; i < args.length; i += 2) {
      parameters.put(args[i], args[i +1]);
    }

    cacheService.setTraining(true);
    train((S) classifierSerializer, trainDirectory, trainingDataFile, parameters);

    SerializeUtils.save(classifier, modelFile);
    // Closed right after saving, so the field still holds a closed instance until a later
    // unpackage replaces it.
    classifier.close();

    // A new UUID per training gives each trained model a distinct key, which getCacheKey later
    // reads from the jar manifest.
    manifest.getMainAttributes().put(ATTR_CACHE_KEY, UUID.randomUUID().toString());
    logger.info("Train script total time {} ms", (System.currentTimeMillis() - start));
  }

  protected void train(S classifierSerializer, File trainDirectory, Path trainingDataFile, Map<String, String> parameters) {
    classifier = classifierSerializer.loadFromMap(trainDirectory.toPath(), parameters);

    // init must run before fit; the data format comes from the classifier itself.
    classifier.init();
    classifier.fit(trainingDataFile, classifier.getDataFormat());
  }

  protected String getCacheKey(InputStream classifierInputStream, String defaultValue) {
    String cacheKey = defaultValue;
    // Non-jar streams carry no manifest, so they keep the default key.
    boolean isJarInputStream = classifierInputStream instanceof JarInputStream;
    if (isJarInputStream) {
      String value = ((JarInputStream) classifierInputStream).getManifest().getMainAttributes().getValue(ATTR_CACHE_KEY);
      if (value != null) {
        cacheKey = value;
      } else {
        logger.warn("{} wasn't found in manifest. cacheKey: {}", ATTR_CACHE_KEY, cacheKey);
      }
    }
    return cacheKey;
  }

  @Override
  protected void packageClassifier(File trainDir, JarOutputStream classifierOutputStream) throws IOException {
    // Base entries are written first; unpackageClassifier reads them in the same order, so both
    // methods must change together.
    super.packageClassifier(trainDir, classifierOutputStream);

    JarStreams.putNextJarEntry(classifierOutputStream, getModelFileName(), new File(trainDir, getModelFileName()));
  }

  @Override
  protected void unpackageClassifier(JarInputStream classifierInputStream) throws IOException {
    super.unpackageClassifier(classifierInputStream);

    // Advances the stream to the model entry so the deserializer below reads only that entry's
    // bytes.
    JarStreams.getNextJarEntry(classifierInputStream, getModelFileName());
    classifier = (T) SerializeUtils.load(classifierInputStream);
  }

  @Override
  public File getTrainingDataFile(File trainDirectory) {
    return new File(trainDirectory, getTrainingDataFileName());
  }

  protected abstract String getTrainingDataFileName();

  protected abstract String getModelFileName();

  protected S createClassifierSerializerInstance(String serializer) {
    try {
      // Needs a public no-argument constructor; reflective failures are wrapped in the unchecked
      // SdkException.
      return (S) Class.forName(serializer).newInstance();
    } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
      throw new SdkException(e);
    }
  }
}
