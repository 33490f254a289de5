/*
 * Normalises a classification result to a known company name, checking only the first label the
 * document reports. If that label's name matches a dictionary entry ignoring case, it is swapped
 * for a label with the dictionary's spelling and score 1.0. If it does not match, the processor
 * calls removeAll on the document. A document without labels is left unchanged, and initialize
 * must load a non-empty dictionary before process runs.
 */
package com.dorsadex.vds.nlp.hypermodel.classify.multi.test.provider.processing;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Label;
import com.dorsadex.vds.sdk.api.nlp.processing.ProcessingException;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.nlp.component.dictionary.DictionaryProvider;

import java.util.Collection;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

public class CompanyNamesPostProcessing implements Processor<ClassificationDocument> {
  private Collection<String> keywords;
  private DictionaryProvider<String> dictionaryProvider;

  public CompanyNamesPostProcessing(DictionaryProvider<String> dictionaryProvider) {
    this.dictionaryProvider = dictionaryProvider;
  }

  @OnInit
  public void initialize() {
    keywords = dictionaryProvider.getDictionary();
    if (CollectionUtils.isEmpty(keywords))
      throw new SdkException("Empty keywords for Company Names");
  }

  @Override
  public void process(ClassificationDocument document) throws ProcessingException {
    Optional<Label> label = document.findLabels().stream().findFirst();
    if (label.isPresent()) {
      Optional<String> equalKeyword = findEqualKeyword(label.get().getName());
      if(equalKeyword.isPresent()) {
        // The old label is removed before the replacement is added, so a label "blue ltd" with the
        // entry "Blue Ltd" becomes "Blue Ltd" with score 1.0.
        document.remove((Element) label.get());
        document.add(Label.descriptor().setName(equalKeyword.get()).setScore(1.0));
      } else {
        document.removeAll();
      }
    }
  }

  private Optional<String> findEqualKeyword(String name) {
    return keywords.stream().filter(name::equalsIgnoreCase).findFirst();
  }
}
