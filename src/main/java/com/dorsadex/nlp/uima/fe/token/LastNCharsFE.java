/*
 * Emits the last numOfChars characters of an item's trimmed text as a feature, once for UIMA
 * annotations and once for SDK elements. Both forms use the same length check and suffix, and
 * differ only in how the feature is built. Text shorter than numOfChars yields no feature.
 */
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

@FeatureName("Last_N_chars")
public class LastNCharsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {

  private final int numOfChars;

  /**
   * The name passed up embeds the count, so numOfChars 3 gives "Last_3_chars".
   */
  public LastNCharsFE(int numOfChars) {
    super(String.format("Last_%s_chars", numOfChars));
    this.numOfChars = numOfChars;
  }

  @Override
  public Collection<Feature> extract(Document document,
      FOCUS_T focusAnnotation) throws FeatureExtractorException {
    // Works on trimmed text. With numOfChars 3, "invoice" gives "ice", while "ab" is too short and
    // gives no feature.
    String text = focusAnnotation.getCoveredText().trim();
    int len = text.length();
    // With numOfChars 0 no text is too short, and an empty suffix is emitted.
    if (len < numOfChars) {
      return Collections.emptyList();
    }
    String lastChars = text.substring(len - numOfChars, len);
    return Collections.singletonList(new Feature(getName(), lastChars));
  }

  @Override
  public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
    String text = element.getText().trim();
    if (text.length() < numOfChars) {
      return Collections.emptyList();
    }
    // The SDK form puts the suffix into the feature name with weight 1.0; for example, "Total "
    // gives the name plus "=tal".
    return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + text.substring(text.length() - numOfChars), 1.0));
  }
}
