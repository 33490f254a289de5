/*
 * Reads a CSV file as UTF-8 and returns its records as lists of field strings, parsing the file
 * again on every call.
 */
package com.dorsadex.vds.sdk.nlp.lookup.reference.impl.dictionary;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.lookup.reference.DictionaryProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

/**
 * Simple dictionary provider. Reads data from CSV file and put them into list of lists.
 */
@Api
@Experimental
public class CsvDictionaryProvider implements DictionaryProvider<List<String>> {

  private File csvFile;

  public CsvDictionaryProvider(File csvFile) {
    this.csvFile = csvFile;
  }

  @Override
  public List<List<String>> getDictionary() {
    // CSVFormat.DEFAULT declares no header, so a header line in the file is returned as the first
    // dictionary item.
    try (CSVParser parser = CSVParser.parse(csvFile, StandardCharsets.UTF_8, CSVFormat.DEFAULT)) {
      return parser.getRecords().stream().map(r -> {
        List<String> item = new ArrayList<>();
        for (int i = 0; i < r.size(); i++) {
          item.add(r.get(i));
        }
        return item;
      }).collect(Collectors.toList());
    } catch (Exception e) {
      // Any read or parse failure is rethrown unchecked, wrapping the original exception.
      throw new RuntimeException(e);
    }
  }
}
