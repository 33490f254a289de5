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
 * UkCityAnnotator finds city or county names in input text and returns them with label {@code ukCity}. It uses
 * dictionaries.
 */
@Deprecated
public class UkCityAnnotator extends BaseMultiDictionaryNerAnnotator {

  /**
   * {@code ukCity}
   */
  public static final String MENTION_TYPE = "ukCity";
  /**
   * Built-in classpath resources, used only when the matching path parameter is not set.
   */
  private static final String DICTIONARY_UK_COUNTIES_CSV = "/dictionary/UkCounties.csv";
  private static final String DICTIONARY_UK_LARGEST_CITIES_CSV = "/dictionary/UkLargestCities.csv";

  /**
   * If specified use dictionary specified by path instead of using built in. Name of the parameter to set dictionary
   * path.
   */
  public static final String PARAM_UK_COUNTY_DICTIONARY_PATH = "ukCountyDictionaryPath";


  /**
   * If specified use county dictionary specified by path instead of using built in.
   *
   * @see #PARAM_UK_COUNTY_DICTIONARY_PATH
   */
  @ConfigurationParameter(
      name = PARAM_UK_COUNTY_DICTIONARY_PATH,
      mandatory = false)
  private String ukCountyDictionaryPath;

  /**
   * If specified use large cities dictionary specified by path instead of using built in. Name of the parameter to set
   * dictionary path.
   */
  public static final String PARAM_LARGE_CITY_DICTIONARY_PATH = "ukLargestCitiesDictionaryPath";


  /**
   * If specified use large cities dictionary specified by path instead of using built in.
   *
   * @see #PARAM_LARGE_CITY_DICTIONARY_PATH
   */
  @ConfigurationParameter(
      name = PARAM_LARGE_CITY_DICTIONARY_PATH,
      mandatory = false)
  private String ukLargestCitiesDictionaryPath;

  /**
   * Returns UIMA description for annotator.
   */
  public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
    TypeSystemDescription typeSystem = TypeSystemDescriptionFactory.createTypeSystemDescription(NamedEntityMention.class.getName());
    return AnalysisEngineFactory.createEngineDescription(UkCityAnnotator.class, typeSystem);
  }

  /**
   * Returns UIMA description for annotator.
   */
  public static AnalysisEngineDescription getDescription(String ukCountyDictionaryPath, String ukLargestCitiesDictionaryPath) throws ResourceInitializationException {
    TypeSystemDescription typeSystem = TypeSystemDescriptionFactory.createTypeSystemDescription(NamedEntityMention.class.getName());
    return AnalysisEngineFactory.createEngineDescription(UkCityAnnotator.class, typeSystem,
            PARAM_UK_COUNTY_DICTIONARY_PATH, ukCountyDictionaryPath,
            PARAM_LARGE_CITY_DICTIONARY_PATH, ukLargestCitiesDictionaryPath);
  }

  /**
   * Init parameters.
   */
  @Override
  public void initialize(UimaContext ctx) throws ResourceInitializationException {
    // Set before super.initialize so the value is already in place during base initialization.
    // Matching is always case-sensitive here and is not configurable.
    isCaseSensitive = true;
    super.initialize(ctx);
  }

  @Override
  protected String getMentionType() {
    return MENTION_TYPE;
  }

  @Override
  protected void loadDictionaries() {
    // Both dictionaries feed the same keyWords collection, so counties and cities are both
    // labelled "ukCity". Each path replaces only its own built-in file.
    if (ukCountyDictionaryPath != null) {
      File ukCountyDictionary = new File(ukCountyDictionaryPath);
      try (Reader fr = new InputStreamReader(new FileInputStream(ukCountyDictionary), Charsets.UTF_8)) {
        loadKeyWords(fr);
      } catch (Exception e) {
        getLogger().warn("Error reading file: " + ukCountyDictionary.getAbsolutePath() + " for: " + getClass().getSimpleName(), e);
      }
    } else {
      // load built-in dictionary
      try (Reader fr = new InputStreamReader(getClass().getResourceAsStream(DICTIONARY_UK_COUNTIES_CSV), Charsets.UTF_8)) {
        loadKeyWords(fr);
      } catch (Exception e) {
        getLogger().warn("Error reading file: " + DICTIONARY_UK_COUNTIES_CSV + " for: " + getClass().getSimpleName(), e);
      }
    }

    if (ukLargestCitiesDictionaryPath != null) {
      File ukLargestCitiesDictionary = new File(ukLargestCitiesDictionaryPath);
      try (Reader fr = new InputStreamReader(new FileInputStream(ukLargestCitiesDictionary), Charsets.UTF_8)) {
        loadKeyWords(fr);
      } catch (Exception e) {
        getLogger().warn("Error reading file: " + ukLargestCitiesDictionary.getAbsolutePath() + " for: " + getClass().getSimpleName(), e);
      }
    } else {
      // load built-in dictionary
      try (Reader fr = new InputStreamReader(getClass().getResourceAsStream(DICTIONARY_UK_LARGEST_CITIES_CSV), Charsets.UTF_8)) {
        loadKeyWords(fr);
      } catch (Exception e) {
        getLogger().warn("Error reading file: " + DICTIONARY_UK_LARGEST_CITIES_CSV + " for: " + getClass().getSimpleName(), e);
      }
    }
  }

  private void loadKeyWords(Reader fr) throws IOException {
    // Only the first column is used, trimmed. If parsing fails partway, keys already added stay in
    // keyWords.
    CSVParser dictionary = new CSVParser(fr, CSVFormat.DEFAULT);
    for (CSVRecord record : dictionary) {
      String key = record.get(0).trim();
      keyWords.add(key);
    }
  }
}
