/*
 * Tags a table cell with the types of dictionary keywords that appear in it. init loads a
 * keyword-to-type CSV dictionary from the multiDicPath option. extract lowercases the cell text,
 * collapses its whitespace, and adds one feature per keyword found there as a whole word, with the
 * keyword's type as the value. When no dictionary was loaded, the map stays empty and extract
 * returns nothing.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.cleartk.ml.Feature;

public class KeywordInCellFE extends BaseFeatureExtractor<CellAnnotation> {
  private final String dictionaryName;

  /**
   * Key - keyword symbols
   * Value - type
   */
  private final Map<String, String> keywordMap = new TreeMap<>((s1, s2) -> {
    int cmp = Integer.compare(s1.length(), s2.length());
    if (cmp == 0) {
      return s1.compareTo(s2);
    } else {
      return cmp;
    }
  });

  /**
   * @param dictionaryName Name of dictionary with keyword map
   */
  public KeywordInCellFE(String dictionaryName) {
    super("KwrdC");
    this.dictionaryName = dictionaryName;
  }

  @Override
  public void init(Map<String, String> options) throws FeatureExtractorInitializationException {
    super.init(options);
    String multiDicPath = options.get("multiDicPath");
    if (multiDicPath != null) {
      Path dicPath = Paths.get(multiDicPath).resolve(dictionaryName);
      if (Files.exists(dicPath)) {
        try (CSVParser parser = new CSVParser(Files.newBufferedReader(dicPath, StandardCharsets.UTF_8), CSVFormat.RFC4180.withHeader().withSkipHeaderRecord())) {
          for (CSVRecord row : parser) {
            // Keys are stored lowercased, and a repeated lowercased keyword keeps the type from
            // its last row.
            keywordMap.put(row.get("keyword").toLowerCase(), row.get("type"));
          }
        } catch (IOException e) {
          throw new FeatureExtractorInitializationException(e);
        }
      }
    }

  }

  @Override
  public Collection<Feature> extract(Document document, CellAnnotation cellAnnotation) throws FeatureExtractorException {
    List<Feature> features = new ArrayList<>();
    if (keywordMap.isEmpty()) {
      return features;
    }
    String coveredText = cellAnnotation.getCoveredText();
    // Lowercases the text and turns each whitespace run into one space. Keywords that contain
    // several spaces in a row therefore cannot match.
    String normalizedText = normalizeText(coveredText);

    for (Map.Entry<String, String> e : keywordMap.entrySet()) {
      String keyword = e.getKey();

      // \b requires a word boundary at both ends: "tax" matches "sales tax total" but not
      // "taxable". When a keyword ends in a non-word character such as ".", the boundary there
      // needs a word character right after it.
      Pattern pattern = Pattern.compile("\\b" + Pattern.quote(keyword) + "\\b");
      Matcher matcher = pattern.matcher(normalizedText);
      if (matcher.find()) {
        // Every match uses the same feature name, so a cell that holds several keywords yields
        // several same-named features with different type values.
        features.add(new Feature(Feature.createName(getName()), e.getValue()));
      }
    }

    return features;
  }

  private static Matcher findWordMatcher(String toMatch, String keyword) {
    Pattern pattern = Pattern.compile("\\b" + Pattern.quote(keyword) + "\\b");
    return pattern.matcher(toMatch);
  }

  /**
   * Does not trim the text. The \b boundaries make leading and trailing spaces irrelevant anyway.
   */
  private static String normalizeText(String value) {
    return value.toLowerCase().replaceAll("\\s+", " ");
  }
}
