/*
 * Emits one feature named TTxt holding the annotation's trimmed covered text. This differs from
 * TrimmedCoveredTextFE, which builds a "TTxt=text" name with value 1.0. The document argument is
 * not read.
 */
package com.dorsadex.vds.nlp.fe;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@Deprecated
public class TrimmedCoveredTextFEDeprecated<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

  public static final String FEATURE_NAME = "TTxt";

  public TrimmedCoveredTextFEDeprecated() {
    super(FEATURE_NAME);
  }

  @Override
  public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
    return Collections.singletonList(new Feature(FEATURE_NAME, focus.getCoveredText().trim()));
  }

}
