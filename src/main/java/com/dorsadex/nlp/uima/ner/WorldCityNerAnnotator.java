/*
 * Finds city names in text by filling the inherited keyword set from six dictionaries. Each
 * dictionary is read from its configured file path or, when that path is unset, from a bundled
 * classpath resource. initialize turns off case sensitivity before the base initialization runs,
 * and the loadDictionaries hook reads the tab-separated world list first, then the five comma- or
 * tab-separated lists. Matches are tagged with the worldCity mention type, and a dictionary that
 * fails to load is logged and skipped, so it only shrinks the keyword set.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Annotator for world cities from multiple dictionaries
 */
public class WorldCityNerAnnotator extends BaseMultiDictionaryNerAnnotator {

  /**
   * Returned by getMentionType as the type string for every mention this annotator produces.
   */
  public static final String MENTION_TYPE = "worldCity";
  /**
   * Classpath resources used as fallbacks when the matching path parameter is null.
   */
  private static final String DICTIONARY_WORLD_LARGEST_CITIES_CSV =
      "/dictionary/WorldLargestCities.csv";
  private static final String DICTIONARY_WORLD_CITIES_TXT = "/dictionary/WorldCities.txt";
  private static final String DICTIONARY_UK_COUNTIES_CSV = "/dictionary/UkCounties.csv";
  private static final String DICTIONARY_CANADA_CITY_CSV = "/dictionary/CanadaCity.csv";
  private static final String DICTIONARY_COSTA_RICA_CITY_CSV = "/dictionary/CostaRicaCity.csv";
  private static final String DICTIONARY_US_LARGEST_CITIES_TXT = "/dictionary/UsLargestCities.txt";
  /**
   * WorldLargestCities.csv path
   */
  public static final String PARAM_WORLD_LARGEST_CITIES_DICTIONARY_PATH =
      "worldLargestCitiesDictionaryPath";
  /**
   * Optional for this and the five parameters below; a null value makes the loader read the
   * bundled resource instead.
   */
  @ConfigurationParameter(name = PARAM_WORLD_LARGEST_CITIES_DICTIONARY_PATH, mandatory = false)
  private String worldLargestCitiesDictionaryPath;

  /**
   * WorldCities.txt path
   */
  public static final String PARAM_WORLD_CITIES_DICTIONARY_PATH = "worldCitiesDictionaryPath";
  @ConfigurationParameter(name = PARAM_WORLD_CITIES_DICTIONARY_PATH, mandatory = false)
  private String worldCitiesDictionaryPath;

  /**
   * UkCounties.csv path
   */
  public static final String PARAM_UK_COUNTIES_DICTIONARY_PATH = "ukCountiesDictionaryPath";
  @ConfigurationParameter(name = PARAM_UK_COUNTIES_DICTIONARY_PATH, mandatory = false)
  private String ukCountiesDictionaryPath;

  /**
   * CanadaCity.csv path
   */
  public static final String PARAM_CANADA_CITY_DICTIONARY_PATH = "canadaCitiesDictionaryPath";
  @ConfigurationParameter(name = PARAM_CANADA_CITY_DICTIONARY_PATH, mandatory = false)
  private String canadaCitiesDictionaryPath;

  /**
   * CostaRicaCity.csv path
   */
  public static final String PARAM_COSTA_RICA_CITY_DICTIONARY_PATH = "costaRicaCitiesDictionaryPath";
  @ConfigurationParameter(name = PARAM_COSTA_RICA_CITY_DICTIONARY_PATH, mandatory = false)
  private String costaRicaCitiesDictionaryPath;

  /**
   * UsLargestCities.txt path
   */
  public static final String PARAM_US_LARGEST_CITIES_DICTIONARY_PATH = "usLargestCitiesDictionaryPath";
  @ConfigurationParameter(name = PARAM_US_LARGEST_CITIES_DICTIONARY_PATH, mandatory = false)
  private String usLargestCitiesDictionaryPath;

  /**
   * Declares no path parameters, so every dictionary is read from its classpath resource.
   */
  public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
    TypeSystemDescription typeSystem = TypeSystemDescriptionFactory
        .createTypeSystemDescription(NamedEntityMention.class.getName());
    return AnalysisEngineFactory
        .createEngineDescription(WorldCityNerAnnotator.class, typeSystem);
  }

  /**
   * Each value is paired with its parameter name in the order listed, so the argument order must
   * match the parameter order exactly.
   */
  public static AnalysisEngineDescription getDescription(String worldLargestCitiesDictionaryPath,
      String worldCitiesDictionaryPath, String ukCountiesDictionaryPath,
      String canadaCitiesDictionaryPath, String costaRicaCitiesDictionaryPath,
      String usLargestCitiesDictionaryPath) throws ResourceInitializationException {
    TypeSystemDescription typeSystem = TypeSystemDescriptionFactory
        .createTypeSystemDescription(NamedEntityMention.class.getName());
    return AnalysisEngineFactory
        .createEngineDescription(WorldCityNerAnnotator.class, typeSystem,
            PARAM_WORLD_LARGEST_CITIES_DICTIONARY_PATH,
            worldLargestCitiesDictionaryPath,
            PARAM_WORLD_CITIES_DICTIONARY_PATH, worldCitiesDictionaryPath,
            PARAM_UK_COUNTIES_DICTIONARY_PATH, ukCountiesDictionaryPath,
            PARAM_CANADA_CITY_DICTIONARY_PATH, canadaCitiesDictionaryPath,
            PARAM_COSTA_RICA_CITY_DICTIONARY_PATH, costaRicaCitiesDictionaryPath,
            PARAM_US_LARGEST_CITIES_DICTIONARY_PATH, usLargestCitiesDictionaryPath);
  }

  @Override
  public void initialize(UimaContext aContext) throws ResourceInitializationException {
    // Assigned before delegating so the flag is already false when the base initialization runs.
    super.isCaseSensitive = false;
    super.initialize(aContext);
  }

  @Override
  protected String getMentionType() {
    return MENTION_TYPE;
  }

  @Override
  protected void loadDictionaries() {
    // The world list is read with its own loader because it is UTF-16 and keeps the name in its
    // second column; the remaining lists are UTF-8 with the name in the first column.
    loadWorldCitiesDictionary();

      loadCsvDictionary(worldLargestCitiesDictionaryPath, DICTIONARY_WORLD_LARGEST_CITIES_CSV,
          CSVFormat.DEFAULT);
      loadCsvDictionary(ukCountiesDictionaryPath, DICTIONARY_UK_COUNTIES_CSV, CSVFormat.DEFAULT);
      loadCsvDictionary(canadaCitiesDictionaryPath, DICTIONARY_CANADA_CITY_CSV, CSVFormat.DEFAULT);
      loadCsvDictionary(costaRicaCitiesDictionaryPath, DICTIONARY_COSTA_RICA_CITY_CSV,
          CSVFormat.DEFAULT);
      // Goes through the CSV loader but uses CSVFormat.TDF because this list is tab-separated
      // despite the shared method.
      loadCsvDictionary(usLargestCitiesDictionaryPath, DICTIONARY_US_LARGEST_CITIES_TXT,
          CSVFormat.TDF);
  }

  private void loadCsvDictionary(String dictionaryPath, String dictionariResourceName,
      CSVFormat format) {
    // A null path selects the classpath resource; the local names mention the largest-cities list
    // but are used for every dictionary passed in.
    if (dictionaryPath != null) {
      File worldLargestCitiesDictionary = new File(dictionaryPath);
      try (Reader worldLargestCitiesDictionaryReader = new InputStreamReader(
          new FileInputStream(worldLargestCitiesDictionary), Charsets.UTF_8)) {
        addCsvKeyWords(worldLargestCitiesDictionaryReader, format);
      } catch (Exception ex) {
        // Any exception, including a missing file or a malformed record, is logged and swallowed;
        // keywords already added stay and the next dictionary still loads.
        this.getLogger()
            .warn("Error reading file: " + worldLargestCitiesDictionary.getAbsolutePath() +
                " for: " + this.getClass().getSimpleName(), ex);
      }
    } else {
      // If the resource is absent, getResourceAsStream returns null and the InputStreamReader
      // constructor throws, which the catch below turns into a warning.
      try (Reader dictionaryReader = new InputStreamReader(
          this.getClass().getResourceAsStream(dictionariResourceName), Charsets.UTF_8)) {
        addCsvKeyWords(dictionaryReader, format);
      } catch (Exception ex) {
        this.getLogger()
            .warn(
                "Error reading file: " + dictionariResourceName + " for: " + this.getClass()
                    .getSimpleName(), ex);
      }
    }
  }

  /**
   * Keeps only the first field of each record, so the line "Paris,France" adds "Paris";
   * CSVFormat.DEFAULT does not skip a header, so a header line would also become a keyword.
   */
  private void addCsvKeyWords(Reader dictionaryReader, CSVFormat format) throws IOException {
    CSVParser dictionaryCsvParser = new CSVParser(dictionaryReader,
        format);
    for (CSVRecord dictionaryRecord : dictionaryCsvParser) {
      this.keyWords.add(dictionaryRecord.get(0));
    }
  }

  private void loadWorldCitiesDictionary() {
    // Decoded as UTF-16, which reads a byte-order mark if one is present and otherwise assumes
    // big-endian order.
    if (worldCitiesDictionaryPath != null) {
      File worldCitiesDictionary = new File(worldCitiesDictionaryPath);
      try (Reader worldCitiesDictionaryReader = new InputStreamReader(
          new FileInputStream(worldCitiesDictionary), Charsets.UTF_16)) {
        addTabKeyWords(worldCitiesDictionaryReader);
      } catch (Exception ex) {
        this.getLogger()
            .warn("Error reading file: " + worldCitiesDictionary.getAbsolutePath() + " for: " + this
                .getClass().getSimpleName(), ex);
      }
    } else {
      try (Reader dictionaryReader = new InputStreamReader(
          this.getClass().getResourceAsStream(DICTIONARY_WORLD_CITIES_TXT), Charsets.UTF_16)) {
        addTabKeyWords(dictionaryReader);
      } catch (Exception ex) {
        this.getLogger()
            .warn("Error reading file: " + DICTIONARY_WORLD_CITIES_TXT + " for: " + this.getClass()
                .getSimpleName(), ex);
      }
    }
  }

  private void addTabKeyWords(Reader dictionaryReader) throws IOException {
    // A record with fewer than two fields makes get(1) throw, which stops the rest of this file
    // and lands in the caller's catch while earlier names remain.
    CSVParser dictionaryCsvParser = new CSVParser(dictionaryReader, CSVFormat.TDF);
    for (CSVRecord dictionaryRecord : dictionaryCsvParser) {
      // Takes the second field, so the line "US<tab>Boston" adds "Boston".
      this.keyWords.add(dictionaryRecord.get(1));
    }
  }
}
