/*
 * Contract for turning one focus annotation in a Document into ClearTK features. It also has a
 * name, an init step from string options that can fail, and destroy.
 */
package com.dorsadex.vds.nlp.fe;

import java.util.Collection;
import java.util.Map;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public interface FeatureExtractor<F extends Annotation> {

  String getName();

  void init(Map<String, String> options) throws FeatureExtractorInitializationException;

  Collection<Feature> extract(Document document, F focus) throws FeatureExtractorException;

  void destroy();

}
