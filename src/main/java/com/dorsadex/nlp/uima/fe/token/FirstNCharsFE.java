package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * This type of feature extractor extract first n chars only if the trimmed annotation text has at least n chars.
 *
 *
 * @param <FOCUS_T>
 *            - Type of annotations this extractor should be applied to.
 *            Typically {@code Token} or {@code Annotation}
 */
@FeatureName("F_N_C")
public class FirstNCharsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {

  private final int numOfChars;

  public FirstNCharsFE(int numOfChars) {
    // The name holds n, e.g. "F_2_C" for n = 2.
    super(String.format("F_%s_C", numOfChars));
    this.numOfChars = numOfChars;
  }

  @Override
  public Collection<Feature> extract(Document dataPoint, FOCUS_T focusAnnotation) throws FeatureExtractorException {
    String token = focusAnnotation.getCoveredText().trim();
    // Shorter trimmed text emits nothing rather than a shorter prefix.
    if (token.length() < numOfChars) {
      return Collections.emptyList();
    }
    // Inner whitespace is kept: "a bc" with n = 3 gives "a b".
    Feature feature = new Feature(getName(), token.substring(0, numOfChars));

    return Collections.singletonList(feature);
  }

  @Override
  public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
    String token = element.getText().trim();
    if (token.length() < numOfChars) {
      return Collections.emptyList();
    }
    return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + token.substring(0, numOfChars), 1.0));
  }
}
