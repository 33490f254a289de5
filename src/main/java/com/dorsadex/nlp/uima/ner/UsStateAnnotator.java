/*
 * Marks US state names and codes as usStateName mentions, case-sensitively, by supplying the
 * dictionary-matching base class with a mention type, a dictionary file name and a CSV reader.
 * Because matching respects case, the reader adds an upper-case copy of each name so that
 * all-capital spellings are also found.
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
 * UsStateAnnotator finds US States in input text and returns them with label {@code usStateName}.
 * It uses dictionaries.
 */
@Deprecated
public class UsStateAnnotator extends AhoCorasickDictionaryNerAnnotator {

  /**
   * {@code usStateName}
   */
  public static final String MENTION_TYPE = "usStateName";

  /**
   * Returns UIMA description for annotator.
   */
  public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
    return getDescription(null);
  }

  public static AnalysisEngineDescription getDescription(String dictionaryFolderPath) throws ResourceInitializationException {
    TypeSystemDescription typeSystem = TypeSystemDescriptionFactory.createTypeSystemDescription(NamedEntityMention.class.getName());
    return AnalysisEngineFactory.createEngineDescription(UsStateAnnotator.class, typeSystem,
            "dictionaryFolderPath", dictionaryFolderPath,
            "caseSensitive", Boolean.TRUE);
  }

  @Override
  protected String getMentionType() {
    return MENTION_TYPE;
  }

  @Override
  protected Collection<String> readDictionary(Reader reader) throws IOException {
    // A row such as Texas,TX yields Texas, TEXAS and TX. The set removes repeats, and values are
    // not trimmed.
    Collection<String> result = new HashSet<>();
    CSVParser dictionary = new CSVParser(reader, CSVFormat.DEFAULT);
    for (CSVRecord record : dictionary) {
      result.add(record.get(0)); // State name
      result.add(record.get(0).toUpperCase());
      // Each row must have at least two columns, or get(1) throws and the whole read fails.
      result.add(record.get(1)); // State code
    }
    return result;
  }

  @Override
  protected String getDictionaryFileName() {
    return "UsStates.csv";
  }
}
