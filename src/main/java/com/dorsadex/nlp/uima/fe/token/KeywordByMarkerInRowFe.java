/*
 * Tags a token with keyword types taken from a table layout. init loads a keyword-to-type CSV
 * dictionary. extract then finds the token's cell, collects the cells in the same row whose
 * trimmed text is "X" or "x", and walks up each of those cells' columns. Every upper cell whose
 * normalized text equals a dictionary keyword adds a feature whose value is that keyword's type.
 * If init found no dictionary, the map stays empty and extract returns nothing.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.google.common.collect.Sets;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

public class KeywordByMarkerInRowFe extends BaseFeatureExtractor<Token> {
  /**
   * Compared against trimmed cell text, so " x " counts as a marker and "xx" does not.
   */
  private static final Set<String> MARKER_SYMBOLS = Sets.newHashSet("X", "x");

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
  public KeywordByMarkerInRowFe(String dictionaryName) {
    super("MR");
    this.dictionaryName = dictionaryName;
  }

  @Override
  public void init(Map<String, String> options) throws FeatureExtractorInitializationException {
    super.init(options);
    String multiDicPath = options.get("multiDicPath");
    if (multiDicPath != null) {
      Path dicPath = Paths.get(multiDicPath).resolve(dictionaryName);
      if (Files.exists(dicPath)) {
        // Rows are read by the header names "keyword" and "type". If multiDicPath is absent or the
        // file does not exist, the map is left empty without an error.
        try (CSVParser parser = new CSVParser(Files.newBufferedReader(dicPath, StandardCharsets.UTF_8), CSVFormat.RFC4180.withHeader().withSkipHeaderRecord())) {
          for (CSVRecord row : parser) {
            // Keys are stored lowercased, so "Total Due" becomes "total due". A later row with the
            // same lowercased keyword replaces the type of the earlier one.
            keywordMap.put(row.get("keyword").toLowerCase(), row.get("type"));
          }
        } catch (IOException e) {
          throw new FeatureExtractorInitializationException(e);
        }
      }
    }
  }

  @Override
  public Collection<Feature> extract(Document document, Token focusToken) throws FeatureExtractorException {
    List<Feature> features = new ArrayList<>();

    if (keywordMap.isEmpty()) {
      return features;
    }

    // A token that lies outside any cell gets no features.
    CellAnnotation cellAnnotation =
        SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), focusToken);

    if (cellAnnotation == null) {
      return features;
    }

    List<CellAnnotation> markerSymbols = new ArrayList<>();

    // Find left
    CellAnnotation currentCell = cellAnnotation.getNeighborLeft();
    while (currentCell != null) {
      if (MARKER_SYMBOLS.contains(currentCell.getCoveredText().trim())) {
        markerSymbols.add(currentCell);
      }
      currentCell = currentCell.getNeighborLeft();
    }

    // Find right
    currentCell = cellAnnotation.getNeighborRight();
    while (currentCell != null) {
      if (MARKER_SYMBOLS.contains(currentCell.getCoveredText().trim())) {
        markerSymbols.add(currentCell);
      }
      currentCell = currentCell.getNeighborRight();
    }

    // Iterate through all marker symbols searching for keywords in upper cells
    for (CellAnnotation markerSymbol : markerSymbols) {

      CellAnnotation neighborUp = markerSymbol.getNeighborUp();
      // The counter restarts for each marker, so features from two markers can both be named with
      // counter 0.
      int featureCounter = 0;
      while (neighborUp != null) {
        String upperText = neighborUp.getCoveredText();
        for (Map.Entry<String, String> e : keywordMap.entrySet()) {
          String keyword = e.getKey();
          // The normalized text must equal the key exactly. "Total\n  Due " normalizes to "total
          // due", while a stored key that has a double space never matches.
          if (Objects.equals(keyword, normalizeKey(upperText))) {
            features.add(new Feature(
                Feature.createName(getName(), String.valueOf(featureCounter)),
                e.getValue()));
            featureCounter++;
          }
        }
        // Climbs to the top of the column, so every cell above the marker is checked, not only the
        // nearest one.
        neighborUp = neighborUp.getNeighborUp();
      }
    }

    return features;
  }

  private static String normalizeKey(String keyword) {
    return keyword.toLowerCase().replaceAll("\\s+", " ").trim();
  }
}
