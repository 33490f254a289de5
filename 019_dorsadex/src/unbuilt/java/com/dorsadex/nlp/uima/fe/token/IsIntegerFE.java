/*
 * Emits feature IsInteger as "1" when the focus annotation's whole covered text parses as a Java
 * int, and "0" otherwise.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class IsIntegerFE<FOCUS_T extends Annotation>  extends BaseFeatureExtractor<FOCUS_T> {

  public static final String FEATURE_NAME = "IsInteger";

  public IsIntegerFE() {
    super(FEATURE_NAME);
  }

  @Override
  public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
    boolean isInteger = true;
    try {
      // Integer.valueOf takes an optional sign and decimal digits within int range. "-12" gives 1,
      // while "3.0", " 7" and "2147483648" throw NumberFormatException and give 0.
      Integer.valueOf(focusAnnotation.getCoveredText());
    } catch (NumberFormatException e) {
      isInteger = false;
    }
    return Collections.singletonList(new Feature(FEATURE_NAME, isInteger ? "1" : "0"));
  }
}
