/*
 * Marks UK county names as ukCounty mentions, case-sensitively, by supplying the pieces the
 * dictionary-matching base class asks for: a mention type, a dictionary file name and a reader
 * that turns a CSV file into a set of terms. The description factory passes the optional
 * dictionary folder path and the case flag to the base class as configuration parameters.
 */
package com.dorsadex.nlp.uima.ner;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * UkCountyAnnotator finds county names in input text and returns them with label {@code ukCounty}. It uses
 * dictionaries.
 */
@Deprecated
public class UkCountyAnnotator extends AhoCorasickDictionaryNerAnnotator {

  /**
   * {@code ukCounty}
   */
  public static final String MENTION_TYPE = "ukCounty";

  /**
   * Returns UIMA description for annotator.
   */
  public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
    // Passes null as the folder path parameter.
    return getDescription(null);
  }

  public static AnalysisEngineDescription getDescription(String dictionaryFolderPath) throws ResourceInitializationException {
    TypeSystemDescription typeSystem = TypeSystemDescriptionFactory.createTypeSystemDescription(NamedEntityMention.class.getName());
    // These parameter names are plain strings and must match the names the base class declares.
    return AnalysisEngineFactory.createEngineDescription(UkCountyAnnotator.class, typeSystem,
            "dictionaryFolderPath", dictionaryFolderPath,
            "caseSensitive", Boolean.TRUE);
  }

  @Override
  protected String getMentionType() {
    return MENTION_TYPE;
  }

  @Override
  protected Collection<String> readDictionary(Reader reader) throws IOException {
    // Only the first CSV column is used and it is trimmed, so " Kent" and "Kent" collapse into one
    // entry in the set.
    Collection<String> result = new HashSet<>();
    CSVParser dictionary = new CSVParser(reader, CSVFormat.DEFAULT);
    for (CSVRecord record : dictionary) {
      result.add(record.get(0).trim());
    }
    return result;
  }

  @Override
  protected String getDictionaryFileName() {
    return "UkCounties.csv";
  }
}
