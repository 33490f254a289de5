/*
 * Emits one feature per focus element, with value 1.0 and a name that joins TTxt, an equals sign
 * and the element's trimmed text with no separator. For example, focus text "  Total " gives the
 * name "TTxt=Total". The document argument is not read.
 */
package com.dorsadex.vds.nlp.fe;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

@FeatureName(value = TrimmedCoveredTextFE.FEATURE_NAME)
public class TrimmedCoveredTextFE<F extends Element> implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<F> {

  public static final String FEATURE_NAME = "TTxt";

  public Collection<Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, F focus) {
    return Collections.singletonList(new Feature(StringUtils.join(FEATURE_NAME, "=", focus.getText().trim()), 1D));
  }

}
