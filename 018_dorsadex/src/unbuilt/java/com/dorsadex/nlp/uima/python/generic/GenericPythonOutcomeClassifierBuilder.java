/*
 * Builds Python-backed outcome classifiers over liblinear FeatureNode[] features, reusing the base
 * builder's train, package and unpackage steps while sharing loaded instances through the
 * process-wide cache. A load from a stream first works out a cache key, then asks the cache for an
 * existing instance or runs the base load once to create one, registering closeForce alongside it.
 * A load from a training directory keys by that directory's absolute path.
 */
package com.dorsadex.nlp.uima.python.generic;

import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifierSerializer;

import de.bwaldvogel.liblinear.FeatureNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class GenericPythonOutcomeClassifierBuilder
    extends BasePythonOutcomeClassifierBuilder<BasePythonClassifier, BasePythonClassifierSerializer<BasePythonClassifier>, FeatureNode[]> {

  @Override
  protected GenericPythonOutcomeClassifier newClassifier() {
    return new GenericPythonOutcomeClassifier(featuresEncoder, outcomeEncoder, classifier);
  }

  @Override
  public Classifier loadClassifier(InputStream classifierInputStream) throws IOException {
    // getCacheKey returns the previous cacheKey when the stream is not a JarInputStream or its
    // manifest lacks the key attribute.
    cacheKey = getCacheKey(classifierInputStream, cacheKey);

    return cacheService.getOrCreate(cacheKey,
        () -> {
          // The cache's supplier cannot throw the checked IOException, so it is rethrown wrapped
          // in SdkException.
          try {
            return (GenericPythonOutcomeClassifier) super.loadClassifier(classifierInputStream);
          } catch (IOException e) {
            throw new SdkException(e);
          }
        }, GenericPythonOutcomeClassifier::closeForce);
  }

  @Override
  public GenericPythonOutcomeClassifier loadClassifierFromTrainingDirectory(File trainingDirectory) throws IOException {
    // Set before delegating, so any cacheKey read during the base load sees this directory's path.
    cacheKey = trainingDirectory.getAbsolutePath();
    return (GenericPythonOutcomeClassifier) super.loadClassifierFromTrainingDirectory(trainingDirectory);
  }

  @Override
  protected String getTrainingDataFileName() {
    return "training-data.liblinear";
  }

  @Override
  protected String getModelFileName() {
    return "model.python";
  }
}
