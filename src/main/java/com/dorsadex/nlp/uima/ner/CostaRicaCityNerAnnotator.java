/*
 * Finds Costa Rica city names with the shared Aho-Corasick dictionary matcher, ignoring case.
 * readDictionary takes the first column of each row in CostaRicaCity.csv and keeps it as written.
 * Repeated names collapse in the set. The no-argument factory passes a null path, so the default
 * dictionary folder applies.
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
 * A NER annotator that detects a Costa Rica city
 * using Aho-Corasick trie.
 *
 */
@Deprecated
public class CostaRicaCityNerAnnotator extends AhoCorasickDictionaryNerAnnotator {
    public static final String MENTION_TYPE = "costaRicaCity";

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return getDescription(null);
    }

    public static AnalysisEngineDescription getDescription(String dictionaryPath) throws ResourceInitializationException {
        // Only NamedEntityMention is declared in the type system given to the engine.
        TypeSystemDescription typeSystemDescription = TypeSystemDescriptionFactory.createTypeSystemDescription(
                NamedEntityMention.class.getName());

        // Entries keep their original case, but matching is told to ignore case.
        return AnalysisEngineFactory.createEngineDescription(
                CostaRicaCityNerAnnotator.class, typeSystemDescription,
                "dictionaryFolderPath", dictionaryPath,
                "caseSensitive", false
        );
    }


	@Override
	protected String getMentionType() {
		return MENTION_TYPE;
	}
	
    @Override
    protected Collection<String> readDictionary(Reader reader) throws IOException {
        Collection<String> cantonsState = new HashSet<>();
        Iterable<CSVRecord> records = new CSVParser(reader, CSVFormat.DEFAULT);
        for (CSVRecord record : records) {
            // Column 0 holds the name used here. The remaining columns of the row are not read.
            String canton = record.get(0);
            cantonsState.add(canton);
        }
        return cantonsState;
    }

	@Override
	protected String getDictionaryFileName() {
		return "CostaRicaCity.csv";
	}
}
