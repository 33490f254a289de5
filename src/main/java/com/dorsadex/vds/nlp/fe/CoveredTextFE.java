/*
 * Emits one feature named CTxt per annotation, whose value is the covered text with leading and
 * trailing whitespace trimmed. For example, " 42 " gives "42". The document argument is not read.
 */
package com.dorsadex.vds.nlp.fe;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class CoveredTextFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

  public static final String FEATURE_NAME = "CTxt";

  public CoveredTextFE() {
    super(FEATURE_NAME);
  }

  @Override
  public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
    return Collections.singletonList(new Feature(FEATURE_NAME, focus.getCoveredText().trim()));
  }

}
