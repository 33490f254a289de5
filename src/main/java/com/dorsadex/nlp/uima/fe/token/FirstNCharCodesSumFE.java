package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * This type of feature extractor extract first n chars's sum of char codes only if the trimmed annotation text has at least n chars.
 *
 *
 * @param <FOCUS_T>
 *            - Type of annotations this extractor should be applied to.
 *            Typically {@code Token} or {@code Annotation}
 */
public class FirstNCharCodesSumFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

  private final int numOfChars;

  public FirstNCharCodesSumFE(int numOfChars) {
    // The name holds n, e.g. "First_3_char_codes_sum", so extractors with different n get
    // different names.
    super(String.format("First_%s_char_codes_sum", numOfChars));
    this.numOfChars = numOfChars;
  }

  @Override
  public Collection<Feature> extract(Document dataPoint, FOCUS_T focusAnnotation) throws FeatureExtractorException {
    String token = focusAnnotation.getCoveredText().trim();
    // Trimmed text shorter than n emits no feature.
    if (token.length() < numOfChars) {
      return Collections.emptyList();
    }
    // Sums UTF-16 code units, "Abc" gives 262; the inner trim drops trailing spaces of the prefix.
    Feature feature = new Feature(getName(), token.substring(0, numOfChars).trim().chars().sum());

    return Collections.singletonList(feature);
  }
}
