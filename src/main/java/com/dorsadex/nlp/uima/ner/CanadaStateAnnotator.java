/*
 * Finds Canadian state names and their abbreviations from a two-column CSV dictionary. Both
 * columns of each record become keywords of the same kind, so a row such as "ON,Ontario" lets
 * either form match. getDescription builds the engine with the ClearTK NamedEntityMention type, an
 * optional folder and caseSensitive set to true, and getMentionType supplies caStateName.
 */
package com.dorsadex.nlp.uima.ner;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

@Deprecated
public class CanadaStateAnnotator extends AhoCorasickDictionaryNerAnnotator {
    public static final String MENTION_TYPE = "caStateName";

    protected final Set<String> abbreviations = new HashSet<>();

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        // Same as the folder variant, with no folder given.
        return getDescription(null);
    }

    public static AnalysisEngineDescription getDescription(String dictionaryFolderPath) throws ResourceInitializationException {

        // type system description for ClearTK named entity mention
        TypeSystemDescription TypeSystemNamedEntityMention = TypeSystemDescriptionFactory.createTypeSystemDescription(
                new String[]{NamedEntityMention.class.getName()});

        return AnalysisEngineFactory.createEngineDescription(CanadaStateAnnotator.class, TypeSystemNamedEntityMention,
                "dictionaryFolderPath", dictionaryFolderPath,
                "caseSensitive", true);
    }

    @Override
    protected String getMentionType() {
        return MENTION_TYPE;
    }

    @Override
    protected Collection<String> readDictionary(Reader reader) throws IOException {
        Collection<String> dictionary = new HashSet<>();

        // Every record needs at least two fields; a single-field row makes get(1) throw out of
        // readDictionary.
        CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT);
        for (CSVRecord record : csvParser) {
            String abbrev = record.get(0);
            String fullName = record.get(1);
            // Abbreviation and full name share one set, so the mention does not record which form
            // matched.
            dictionary.add(abbrev);
            dictionary.add(fullName);
        }

        return dictionary;
    }

    @Override
    protected String getDictionaryFileName() {
        return "CanadaStates" + ".csv";
    }
}
