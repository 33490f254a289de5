/*
 * Turns a keyword dictionary into at most one binary feature per element. initialize loads the
 * dictionary and checks it, then extract searches the element's text for the first keyword it
 * contains. On a match it emits one feature, named by the prefix plus that keyword, with value
 * 1.0; otherwise it emits no feature.
 */
package com.dorsadex.vds.nlp.hypermodel.classify.multi.test.provider.fe;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.dictionary.DictionaryProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

@DependsOn(Token.class)
@FeatureName(ContainsKeywordsFE.FEATURE_NAME)
public class ContainsKeywordsFE<F extends Element> implements FeatureExtractor<F> {
  private Collection<String> keywords;
  private DictionaryProvider<String> dictionaryProvider;

  public final static String FEATURE_NAME = "CntnsKwrds_";

  public ContainsKeywordsFE(DictionaryProvider<String> dictionaryProvider) {
    this.dictionaryProvider = dictionaryProvider;
  }

  @OnInit
  public void initialize() {
    this.keywords = dictionaryProvider.getDictionary();
    // A null or empty dictionary fails at init rather than silently yielding no features on every
    // element later.
    if (CollectionUtils.isEmpty(keywords))
      throw new SdkException("Empty keywords for Contains Keyword FE");
  }

  @Override
  public Collection<Feature> extract(Document document, Element element) {
    return findMatchKeyword(element.getText())
        .map(s -> Collections.singletonList(new Feature(FEATURE_NAME + s, 1d)))
        .orElseGet(Collections::emptyList);
  }

  /**
   * The test is a case-sensitive substring check, run in the collection's iteration order. With
   * keywords [inv, invoice] and text "invoice 12", inv is tested first and matches, giving the
   * feature CntnsKwrds_inv.
   */
  private Optional<String> findMatchKeyword(String text) {
    return keywords.stream().filter(text::contains).findFirst();
  }
}
