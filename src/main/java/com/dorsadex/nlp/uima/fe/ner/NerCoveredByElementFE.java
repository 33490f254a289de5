/*
 * Turns the types of the named entities lying inside the focus element into indicator features,
 * one per distinct type.
 */
package com.dorsadex.nlp.uima.fe.ner;

import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Feature extractor for the named entities covered by the focus element.
 * <p/>
 * Feature format:
 * - <b>NCBE_&lt;NER_TYPE&gt;</b> with value 1 - the focus element covers a named entity of type {@code NER_TYPE}
 */
@DependsOn(NamedEntity.class)
@FeatureName(NerCoveredByElementFE.FEATURE_NAME)
public class NerCoveredByElementFE<F extends Element> implements FeatureExtractor<F> {

  public static final String FEATURE_NAME = "NCBE";

  @Override
  public Collection<Feature> extract(Document document, F element) {
    // distinct() runs on the type strings. An element covering two entities of type DATE and one
    // of type MONEY yields exactly NCBE_DATE and NCBE_MONEY, each with value 1; repeated types
    // never raise a value above 1. An element covering no entity yields an empty list.
    return document.findCovered(NamedEntity.class, element)
        .stream()
        .map(NamedEntity::getType)
        .distinct()
        .map(type -> new Feature(FEATURE_NAME + "_" + type, 1D))
        .collect(Collectors.toList());
  }
}
