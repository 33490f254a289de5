/*
 * Builds Currency items from the bundled normalization/currencies.csv resource, parsing it afresh
 * on every getDictionary call.
 */
package com.dorsadex.vds.sdk.nlp.lookup.reference.impl.dictionary;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.lookup.reference.DictionaryProvider;
import com.dorsadex.vds.sdk.nlp.model.Currency;
import com.dorsadex.vds.sdk.nlp.util.ResourceUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

/**
 * Read and return reference data from built-in ISO currency list.
 */
@Api
@Experimental
public class CurrencyDictionaryProvider implements DictionaryProvider<Currency> {

  @Override
  public List<Currency> getDictionary() {
    try (CSVParser parser = new CSVParser(
        ResourceUtils.getResourceReader("normalization/currencies.csv"), CSVFormat.DEFAULT)) {
      // Column 0 and column 1 of each record go to the Currency constructor; a record with fewer
      // than two fields makes get(1) fail, which surfaces as a RuntimeException.
      return parser.getRecords().stream().map(r -> new Currency(r.get(0), r.get(1))).collect(Collectors.toList());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
