package com.dorsadex.vds.sdk.nlp.lookup.reference.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.nlp.similarity.StringSimilarity;
import com.dorsadex.vds.nlp.similarity.impl.JaroWinkler;
import com.dorsadex.vds.sdk.nlp.lookup.reference.DictionaryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * <p>DictionaryLookup is a class for "lookup" operation, i.e. searching similar sequence of words in reference
 * dictionary provided by {@link DictionaryProvider}.</p>
 * <p>Under the hood it uses {@link StringSimilarity} for finding candidate in dictionary.</p>
 * <p>Basic scenarios how to use:</p>
 * <pre>
 * {@code
 * RequestType request = getContext().getRequest();
 * DictionaryLookup<List<String>> countriesLookup = new DictionaryLookup<>(
 * new CsvDictionaryProvider(getContext().getFile(COUNTRIES_DICTIONARY)),
 * new JaroWinkler(),
 * 0.9
 * );
 * int countryCodeColumnIndex = 0;
 * for (int i = 1; i < request.getInputCsv().size(); i++) {
 *   List<String> row = request.getInputCsv().get(i);
 *   row.set(countryCodeColumnIndex, countriesLookup.find(
 *       row.get(countryCodeColumnIndex),
 *       countryDictionaryItem -> countryDictionaryItem.get(1)
 *   ));
 * }
 * response.setResultCsv(request.getInputCsv());
 * }
 * </pre>
 * <p>
 * First parameter is input value we want to find closest one, second one is a lambda for retrieving the part of the
 * dictionary item we want to compare with.
 * </p>
 * <pre>{@code
 * row.get(countryCodeColumnIndex),
 * countryDictionaryItem -> countryDictionaryItem.get(1)
 * }
 * </pre>
 * <p>In this example String value of the first column is passed to DictionaryLookup#find to be searched in reference
 * dictionary. Other columns of input dataset will be ignored.</p>
 *
 * @param <T> type of model in dictionary
 */
@Api
@Experimental
public class DictionaryLookup<T> {

  /**
   * These defaults are used only by the one-argument constructor; the three-argument constructor
   * overwrites both.
   */
  protected StringSimilarity stringSimilarity = new JaroWinkler();
  protected double score = 0.6;
  protected List<T> dictionary = new ArrayList<>();

  /**
   * Create instance of DictionaryLookup object with default string similarity and search threshold.
   *
   * @param provider {@link DictionaryProvider} dictionary provider
   */
  public DictionaryLookup(DictionaryProvider<T> provider) {
    // The returned list is stored by reference, so find searches exactly that list and sees later
    // changes made to it.
    dictionary = provider.getDictionary();
  }

  /**
   * Create instance of DictionaryLookup object with given string similarity and search threshold.
   *
   * @param provider         {@link DictionaryProvider} dictionary provider
   * @param stringSimilarity {@link StringSimilarity} class to calculate similarity between string values
   * @param score            similarity threshold value (between 0 and 1.0), value greater than or equal to given will be considered as a match
   */
  public DictionaryLookup(DictionaryProvider<T> provider, StringSimilarity stringSimilarity, double score) {
    // Must not be null: find calls it for every element until one matches.
    this.stringSimilarity = stringSimilarity;
    // Inclusive threshold: with 0.9, an element scoring exactly 0.9 matches.
    this.score = score;
    dictionary = provider.getDictionary();
  }

  /**
   * <p>Finds similar item in dictionary.</p>
   * <p>Working with example from class description:</p>
   * <pre>
   * {@code
   * ...
   * for (int i = 1; i < request.getInputCsv().size(); i++) {
   *   List<String> row = request.getInputCsv().get(i);
   *   row.set(countryCodeColumnIndex, countriesLookup.find(
   *       row.get(countryCodeColumnIndex),
   *       countryDictionaryItem -> countryDictionaryItem.get(1)
   *   ));
   * }
   * ...
   * }
   * </pre>
   * <p>
   * In the example above {@code row.get(countryCodeColumnIndex)} is the value from first column of input CSV where
   * in case of CSV file we want to perform lookup to reference dictionary is searched. Second parameter is lambda
   * extracting string value from dictionary item, in example it is second column of row of CSV file (represented by
   * List<String>) where we want to search too.
   * </p>
   *
   * @param input  string value to lookup close item in dictionary
   * @param mapper lambda extracting string value from dictionary item.
   * @return first item from dictionary whose value passes the given threshold, or null if none does.
   */
  public T find(String input, Function<T, String> mapper) {
    // Only null short-circuits; an empty string is still compared against every element.
    if (input == null) return null;
    // Returns the first element in list order that reaches the threshold, not the most similar
    // one. Reordering the dictionary can change which element is returned.
    for (T element : dictionary) {
      // The mapper runs once per element examined, so one lookup may call it as many times as
      // there are elements.
      if (stringSimilarity.similarity(input, mapper.apply(element)) >= score) {
        return element;
      }
    }
    // Also reached for an empty dictionary.
    return null;
  }
}
