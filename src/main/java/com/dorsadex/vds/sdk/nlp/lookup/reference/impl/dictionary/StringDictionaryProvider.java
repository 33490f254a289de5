/*
 * Exposes a caller-supplied list of strings as a dictionary.
 */
package com.dorsadex.vds.sdk.nlp.lookup.reference.impl.dictionary;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.lookup.reference.DictionaryProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Create reference dictionary from List<String>.
 */
@Api
@Experimental
public class StringDictionaryProvider implements DictionaryProvider<String> {

  private List<String> dictionary = new ArrayList<>();

  public StringDictionaryProvider(List<String> dictionary) {
    // Stored by reference, not copied: later changes to the caller's list appear in the
    // dictionary, and null is kept as given.
    this.dictionary = dictionary;
  }

  @Override
  public List<String> getDictionary() {
    return dictionary;
  }
}
