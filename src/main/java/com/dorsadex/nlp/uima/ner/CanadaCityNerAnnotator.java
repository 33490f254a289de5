/*
 * Finds Canadian city names from a CSV dictionary. readDictionary keeps the first column of each
 * record as a keyword, and getMentionType supplies caCity. The getDescription factories build an
 * engine with the ClearTK NamedEntityMention type, an optional dictionary folder and caseSensitive
 * set to true.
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

@Deprecated
public class CanadaCityNerAnnotator extends AhoCorasickDictionaryNerAnnotator {
    public static final String MENTION_TYPE = "caCity";

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        // Same as the folder variant, with no folder given.
        return getDescription(null);
    }

    public static AnalysisEngineDescription getDescription(String dictionaryFolderPath) throws ResourceInitializationException {

        // type system description for ClearTK named entity mention
        TypeSystemDescription TypeSystemNamedEntityMention = TypeSystemDescriptionFactory.createTypeSystemDescription(
                new String[]{NamedEntityMention.class.getName()});

        return AnalysisEngineFactory.createEngineDescription(CanadaCityNerAnnotator.class,
                TypeSystemNamedEntityMention,
                "dictionaryFolderPath", dictionaryFolderPath,
                "caseSensitive", true);
    }


    @Override
    protected String getDictionaryFileName() {
        return "CanadaCity" + ".csv";
    }


    @Override
    protected String getMentionType() {
        return MENTION_TYPE;
    }

    @Override
    protected Collection<String> readDictionary(Reader reader) throws IOException {
        Collection<String> dictionary = new HashSet<>();
        // CSVFormat.DEFAULT splits on commas and treats the first row as data, so a header line
        // would also become a keyword; columns after the first are ignored.
        CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT);
        for (CSVRecord record : csvParser) {
            String city = record.get(0);
            // A HashSet, so a city listed in several rows is kept once.
            dictionary.add(city);
        }
        return dictionary;
    }
}
