/*
 * Produces exactly one feature for each focus element, with weight 1: the TTxt tag joined to the
 * element's text after leading and trailing whitespace are removed.
 */
package com.dorsadex.vds.nlp.fe;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

@FeatureName("TTxt")
public class TrimmedCoveredTextFE<F extends Element> implements FeatureExtractor<F> {

  public static final String FEATURE_NAME = "TTxt";

  public TrimmedCoveredTextFE() {
  }

  @Override
  public Collection<Feature> extract(Document document, F focusing) {
    // Text "  Hello " yields TTxt=Hello; all-blank text yields TTxt= with nothing after the equals
    // sign.
    return Collections.singletonList(
        new Feature(FEATURE_NAME + "=" + focusing.getText().trim(), 1.));
  }
}
