/*
 * Base for feature extractors over UIMA annotations. It keeps the feature name from the
 * constructor and returns it from getName. It supplies no-op init, onStart, onComplete and
 * destroy, so a subclass only has to provide extract. id is transient, so it is not kept when an
 * extractor is serialized.
 */
package com.dorsadex.vds.nlp.fe;

import java.io.Serializable;
import java.util.Map;

import org.apache.uima.jcas.tcas.Annotation;

public abstract class BaseFeatureExtractor<F extends Annotation>
    implements DocumentAwareFeatureExtractor<F>, FeatureExtractor<F>, Serializable {

  protected transient String id;
  protected String type;
  protected String featureName;

  public BaseFeatureExtractor(String featureName) {
    this.featureName = featureName;
  }

  @Override
  public void init(Map<String, String> options) throws FeatureExtractorInitializationException {
    // does nothing by default
  }

  @Override
  public void onStart(Document document, Class<F> focus) {
    // does nothing by default
  }

  @Override
  public void onComplete() {
    // does nothing by default
  }

  @Override
  public void destroy() {
    // does nothing by default
  }

  @Override
  public String getName() {
    return featureName;
  }

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }
}
