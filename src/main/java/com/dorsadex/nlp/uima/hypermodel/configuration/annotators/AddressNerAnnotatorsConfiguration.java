/*
 * Declares address-related annotator factories in two styles: dictionary lookups built on
 * AhoCorasickDictionaryNerAnnotator fed by keyword providers, and pattern matchers built from
 * inline regular expressions or dedicated annotator classes. Dictionary factories use their
 * IeConfigurationContext only to resolve classpath resource paths into readable files. Several
 * files are read by more than one factory, and the state dictionaries are read again in
 * worldStateNerAnnotator. Each provider chain sets charset, CSV format, columns and keyword
 * actions before the annotator is returned, and a few annotators are then switched to
 * case-insensitive matching. No fields hold state, so factories can be called in any order.
 */
package com.dorsadex.nlp.uima.hypermodel.configuration.annotators;

import com.dorsadex.vds.nlp.uima.annotator.ner.AddressNerAnnotator;
import com.dorsadex.vds.nlp.uima.annotator.ner.CountryCodeNerAnnotator;
import com.dorsadex.vds.nlp.uima.annotator.ner.StreetNameRegexNerAnnotator2;
import com.dorsadex.vds.nlp.uima.annotator.ner.provider.CountryKeywordDataProvider;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.AhoCorasickDictionaryNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseRegexNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.dictionary.CsvDictionaryKeywordProvider;
import com.dorsadex.vds.sdk.nlp.component.dictionary.KeywordActionType;
import com.dorsadex.vds.sdk.nlp.component.dictionary.MultiDictionaryDataProvider;

import java.nio.charset.StandardCharsets;

import org.apache.commons.csv.CSVFormat;

/**
 * <i>AddressNerAnnotatorsConfiguration</i> class declares the address related annotator beans
 * (countries, states, cities, streets, zip codes and the like).
 *
 * <p>Each bean is exposed under the name given in its {@link com.dorsadex.vds.sdk.api.hypermodel.annotation.Named}
 * annotation.
 */
@ModelConfiguration
public class AddressNerAnnotatorsConfiguration {

  public static final String WORLD_STATE_NER_ANNOTATOR = "worldStateNerAnnotator";
  public static final String CANADA_STATE_ANNOTATOR = "canadaStateAnnotator";
  public static final String AUSTRALIA_STATE_NER_ANNOTATOR = "australiaStateNerAnnotator";
  public static final String COSTA_RICA_CITY_NER_ANNOTATOR = "costaRicaCityNerAnnotator";
  public static final String CANADA_CITY_NER_ANNOTATOR = "canadaCityNerAnnotator";
  public static final String STREET_NAME_REGEX_NER_ANNOTATOR = "streetNameRegexNerAnnotator";
  public static final String STREET_NAME_REGEX_NER_ANNOTATOR2 = "streetNameRegexNerAnnotator2";
  public static final String ADDRESS_NER_ANNOTATOR = "addressNerAnnotator";
  public static final String ZIP_CODE_NER_ANNOTATOR = "zipCodeNerAnnotator";
  public static final String COUNTRY_CODE_NER_ANNOTATOR = "countryCodeNerAnnotator";
  public static final String COUNTRY_NER_ANNOTATOR = "countryNerAnnotator";
  public static final String UK_COUNTY_ANNOTATOR = "ukCountyAnnotator";
  public static final String INDIA_STATE_NER_ANNOTATOR = "indiaStateNerAnnotator";
  public static final String US_STATE_ANNOTATOR = "usStateAnnotator";
  public static final String UK_CITY_ANNOTATOR = "ukCityAnnotator";
  public static final String ROAD_NER_ANNOTATOR = "roadNerAnnotator";
  public static final String FLOOR_NER_ANNOTATOR = "floorNerAnnotator";
  public static final String ORDINAL_NUMBER_NER_ANNOTATOR = "ordinalNumberNerAnnotator";
  /**
   * These four paths are shared between the per-country state factories and
   * worldStateNerAnnotator, so a rename or move must happen here to keep both reading the same
   * file.
   */
  public static final String CANADA_STATES_DICTIONARY_PATH = "classpath:dictionary/CanadaStates.csv";
  public static final String US_STATES_DICTIONARY_PATH = "classpath:dictionary/UsStates.csv";
  public static final String AUSTRALIA_STATES_DICTIONARY_PATH = "classpath:dictionary/AustraliaStates.csv";
  public static final String INDIA_STATES_DICTIONARY_PATH = "classpath:dictionary/IndiaStates.csv";


  @Named(COUNTRY_NER_ANNOTATOR)
  public Annotator countryNerAnnotator() {
    // Keywords come from CountryKeywordDataProvider rather than a CSV resource, and matching is
    // made case-insensitive.
    return new AhoCorasickDictionaryNerAnnotator("country", new CountryKeywordDataProvider())
        .setCaseSensitive(false);
  }

  @Named(COUNTRY_CODE_NER_ANNOTATOR)
  public Annotator countryCodeNerAnnotator() {
    // With (?m), ^ and $ match at every line break; group 1 holds a token of two or three word
    // characters, while the non-word characters around it are consumed by the match but stay
    // outside the group, e.g. " US," gives group 1 "US".
    return new CountryCodeNerAnnotator("country", "(?m:(?:^|[^\\w])(\\w{2,3})(?:$|[^\\w]))");
  }

  @Named(CANADA_STATE_ANNOTATOR)
  public Annotator canadaStateAnnotator(IeConfigurationContext context){
    // Columns 0 and 1 of the Canada file are both requested, so either column can produce a
    // keyword.
    return new AhoCorasickDictionaryNerAnnotator("caStateName",
        new CsvDictionaryKeywordProvider(context.getResource(CANADA_STATES_DICTIONARY_PATH)).setCsvColumnsToCollect(0, 1));
  }

  @Named(US_STATE_ANNOTATOR)
  public Annotator usStateAnnotator(IeConfigurationContext context) {
    // The US file is read twice: once for columns 0 and 1 as written, once for column 0 alone with
    // UPPER_CASE applied, and MultiDictionaryDataProvider receives both providers.
    return new AhoCorasickDictionaryNerAnnotator("usStateName", new MultiDictionaryDataProvider(
        new CsvDictionaryKeywordProvider(context.getResource(US_STATES_DICTIONARY_PATH)).setCsvColumnsToCollect(0, 1),
        new CsvDictionaryKeywordProvider(context.getResource(US_STATES_DICTIONARY_PATH))
            .setCsvColumnsToCollect(0)
            .setColumnsToModify(KeywordActionType.UPPER_CASE, 0)
    ));
  }

  @Named(UK_COUNTY_ANNOTATOR)
  public Annotator ukCountyAnnotator(IeConfigurationContext context) {
    return new AhoCorasickDictionaryNerAnnotator("ukCounty",
        new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/UkCounties.csv")).setCsvColumnsToCollect(0));
  }

  @Named(AUSTRALIA_STATE_NER_ANNOTATOR)
  public Annotator australiaStateNerAnnotator(IeConfigurationContext context) {
    return new AhoCorasickDictionaryNerAnnotator("auStateName", new CsvDictionaryKeywordProvider(context.getResource(
        AUSTRALIA_STATES_DICTIONARY_PATH)).setCsvColumnsToCollect(0, 1));
  }

  @Named(INDIA_STATE_NER_ANNOTATOR)
  public Annotator indiaStateNerAnnotator(IeConfigurationContext context) {
    // The India file is opened with the UTF-16 charset here and in worldStateNerAnnotator; any
    // change to its encoding has to be made in both places, or one reader will decode it
    // differently.
    return new AhoCorasickDictionaryNerAnnotator("inStateName", new CsvDictionaryKeywordProvider(context.getResource(INDIA_STATES_DICTIONARY_PATH))
        .setCharsetName(StandardCharsets.UTF_16.name()).setCsvColumnsToCollect(0, 1, 2, 3));
  }

  @Named(WORLD_STATE_NER_ANNOTATOR)
  public Annotator worldStateNerAnnotator(IeConfigurationContext context) {
    // Ten providers in order: the tab-delimited ISO file (column 3, UTF-16), then the US, Canada,
    // Australia and India files with the same columns as their own factories, then the ISO file
    // again with column 3 upper-cased and the four state files again with column 0 upper-cased.
    return new AhoCorasickDictionaryNerAnnotator("worldStateName", new MultiDictionaryDataProvider(
        new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/ISO_Country_States.txt")).setCharsetName(
            StandardCharsets.UTF_16.name()).setCsvColumnsToCollect(3).setCSVFileFormat(CSVFormat.Predefined.TDF),
        new CsvDictionaryKeywordProvider(context.getResource(US_STATES_DICTIONARY_PATH))
            .setCsvColumnsToCollect(0, 1),
        new CsvDictionaryKeywordProvider(context.getResource(CANADA_STATES_DICTIONARY_PATH))
            .setCsvColumnsToCollect(0, 1),
        new CsvDictionaryKeywordProvider(context.getResource(AUSTRALIA_STATES_DICTIONARY_PATH))
            .setCsvColumnsToCollect(0, 1),
        new CsvDictionaryKeywordProvider(context.getResource(INDIA_STATES_DICTIONARY_PATH))
            .setCharsetName(StandardCharsets.UTF_16.name()).setCsvColumnsToCollect(0, 1, 2, 3),
        new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/ISO_Country_States.txt"))
            .setCharsetName(StandardCharsets.UTF_16.name()).setCsvColumnsToCollect(3)
            .setCSVFileFormat(CSVFormat.Predefined.TDF)
            .setColumnsToModify(KeywordActionType.UPPER_CASE, 3),
        new CsvDictionaryKeywordProvider(context.getResource(US_STATES_DICTIONARY_PATH))
            .setCsvColumnsToCollect(0)
            .setColumnsToModify(KeywordActionType.UPPER_CASE, 0),
        new CsvDictionaryKeywordProvider(context.getResource(CANADA_STATES_DICTIONARY_PATH))
            .setCsvColumnsToCollect(0)
            .setColumnsToModify(KeywordActionType.UPPER_CASE, 0),
        new CsvDictionaryKeywordProvider(context.getResource(AUSTRALIA_STATES_DICTIONARY_PATH))
            .setCsvColumnsToCollect(0)
            .setColumnsToModify(KeywordActionType.UPPER_CASE, 0),
        new CsvDictionaryKeywordProvider(context.getResource(INDIA_STATES_DICTIONARY_PATH))
            .setCharsetName(StandardCharsets.UTF_16.name()).setCsvColumnsToCollect(0)
            .setColumnsToModify(KeywordActionType.UPPER_CASE, 0)
    ));
  }

  @Named(UK_CITY_ANNOTATOR)
  public Annotator ukCityAnnotator(IeConfigurationContext context) {
    // Neither provider calls setCsvColumnsToCollect, so both files are read with the provider's
    // default column choice, unlike ukCountyAnnotator, which asks UkCounties.csv for column 0
    // only.
    return new AhoCorasickDictionaryNerAnnotator("ukCity", new MultiDictionaryDataProvider(
        new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/UkCounties.csv")),
        new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/UkLargestCities.csv"))
    ));
  }

  @Named(CANADA_CITY_NER_ANNOTATOR)
  public Annotator canadaCityNerAnnotator(IeConfigurationContext context) {
    return new AhoCorasickDictionaryNerAnnotator("caCity",
        new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/CanadaCity.csv")));
  }

  @Named(COSTA_RICA_CITY_NER_ANNOTATOR)
  public Annotator costaRicaCityNerAnnotator(IeConfigurationContext context) {
    // Of the two city dictionaries, only this one has case-insensitive matching set;
    // canadaCityNerAnnotator keeps the default.
    return new AhoCorasickDictionaryNerAnnotator("costaRicaCity",
        new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/CostaRicaCity.csv")))
        .setCaseSensitive(false);
  }

  @Named(STREET_NAME_REGEX_NER_ANNOTATOR)
  public Annotator streetNameRegexNerAnnotator() {
    // The inline (?i) affects only what follows it, so the digits and the word starting with [A-Z]
    // stay case-sensitive: "221 Baker Street" matches, "221 baker street" does not. "ST" is tried
    // before "STREET", but \b then fails between "St" and "reet", so the engine backtracks to
    // "STREET".
    return BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator(
        "streetRegexName",
        "\\b\\d+\\s+[A-Z]\\S*\\s+(.{1,10}\\s+)?"
            + "(?i)(ST|STREET|RD|ROAD|AVE|AVENUE|LN|LANE|PK|PARK|WAY|Hwy|"
            + "Highway|Freeway|Blvd|Boulevard|Dr|Drive|Ct|Court|Turnpike|Pike|Mall|"
            + "Parkway|Center|Ctr|Plaza|Square|Route\\s+\\d+|Highway\\s+\\d+)\\b");
  }

  @Named(STREET_NAME_REGEX_NER_ANNOTATOR2)
  public Annotator streetNameRegexNerAnnotator2() {
    return new StreetNameRegexNerAnnotator2(
        "streetRegexName2");
  }

  @Named(ROAD_NER_ANNOTATOR)
  public Annotator roadNerAnnotator(IeConfigurationContext context) {
    // Road.csv is read twice, for column 0 and for column 1, each lower-cased, and the annotator
    // is set to case-insensitive matching.
    return new AhoCorasickDictionaryNerAnnotator("roadName", new MultiDictionaryDataProvider(
        new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/Road.csv")).
            setCsvColumnsToCollect(0).
            setColumnsToModify(KeywordActionType.LOWER_CASE, 0),
        new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/Road.csv")).
            setCsvColumnsToCollect(1).
            setColumnsToModify(KeywordActionType.LOWER_CASE, 1)
    )).setCaseSensitive(false);
  }

  @Named(ADDRESS_NER_ANNOTATOR)
  public Annotator addressNerAnnotator() {
    return new AddressNerAnnotator("address");
  }

  @Named(ZIP_CODE_NER_ANNOTATOR)
  public Annotator zipCodeNerAnnotator() {
    // Branches are tried left to right: for "12345-6789" the 6–8 character branch stops at the
    // hyphen after five characters, the 7-digit branch fails, and the 5+4 branch matches the whole
    // string. "SW1A 1AA" is matched by the letter-letter-digit-letter outward form followed by a
    // space and a digit-letter-letter inward part, and "K1A 0B1" by the final letter-digit-letter
    // branch.
    return BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator(
        "zipcode",
        "\\b(([A-Z0-9]{6,8})|(\\d{7})|(\\d{5}(?:[-\\s]+\\d{4})?)|(([Gg][Ii][Rr] 0[Aa]{2})|((([A-Za-z][0-9]{1,2})|(([A-Za-z][A-Ha-hJ-Yj-y][0-9]{1,2})|(([AZa-z][0-9][A-Za-z])|([A-Za-z][A-Ha-hJ-Yj-y][0-9]?[A-Za-z])))) [0-9][A-Za-z]{2}))|([ABCEGHJKLMNPRSTVXY]\\d[ABCEGHJ-NPRSTV-Z][-\\s]?\\d[ABCEGHJ-NPRSTV-Z]\\d))\\b")
        .setMandatorySearch(true);
  }


  @Named(FLOOR_NER_ANNOTATOR)
  public Annotator floorNerAnnotator(IeConfigurationContext context) {
    // Columns 0 and 1 are collected, and column 1 receives two setColumnsToModify calls in
    // sequence, CAPITALIZE then DEFAULT.
    return new AhoCorasickDictionaryNerAnnotator("floorName",
        new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/Floor.csv")).
            setCsvColumnsToCollect(0, 1)
            .setColumnsToModify(KeywordActionType.CAPITALIZE, 1)
            .setColumnsToModify(KeywordActionType.DEFAULT, 1));
  }

  @Named(ORDINAL_NUMBER_NER_ANNOTATOR)
  public Annotator numberNerAnnotator() {
    String regex = "(\\d+\\w+|[F|f]irst|[S|s]econd|[T|t]hird|[F|f]ourth|[F|f]ifth|[S|s]ixth|"
        + "[S|s]eventh|[E|e]ight|[N|n]inth|[T|t]enth|[E|e]leventh|[T|t]welfth|[T|t]hirteenth|[F|f]ourteenth|"
        + "[F|f]ifteenth|[S|s]ixteenth|[S|s]eventeenth|[E|e]ighteenth|[N|n]ineteenth|[T|t]wentieth)";
    // This pattern is compiled with RE2/J rather than java.util.regex, so edits must stay within
    // RE2 syntax; lookarounds such as those in the account patterns are not supported there.
    return BaseRegexNerAnnotator.getRe2jPatternRegexNerAnnotator(
        "ordinalNumber", regex);
  }
}
