/*
 * Finds Costa Rica province names, ignoring case. It reads the same CostaRicaCity.csv as the city
 * annotator but takes the second column. Many city rows share one province, so the set keeps each
 * province once. The mention type is "costaRicaState", and dictionaryPath null selects the default
 * folder.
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
 * A NER annotator that detects a Costa Rica state
 * using Aho-Corasick trie.
 *
 */
public class CostaRicaStateNerAnnotator extends AhoCorasickDictionaryNerAnnotator {

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return getDescription(null);
    }

    public static AnalysisEngineDescription getDescription(String dictionaryPath) throws ResourceInitializationException {
        TypeSystemDescription typeSystemDescription = TypeSystemDescriptionFactory.createTypeSystemDescription(
                NamedEntityMention.class.getName());

        // caseSensitive false lets entries stored as written match text in any casing.
        return AnalysisEngineFactory.createEngineDescription(
                CostaRicaStateNerAnnotator.class, typeSystemDescription,
                "dictionaryFolderPath", dictionaryPath,
                "caseSensitive", false
        );
    }

	@Override
	protected String getMentionType() {
		return "costaRicaState";
	}

    @Override
    protected Collection<String> readDictionary(Reader reader) throws IOException {
        Collection<String> provinces = new HashSet<>();
        Iterable<CSVRecord> records = new CSVParser(reader, CSVFormat.DEFAULT);
        for (CSVRecord record : records) {
            // Column 1 holds the province. Rows "c1,P" and "c2,P" add P once, and a row with a
            // single field makes get(1) throw, which aborts the load.
            String province = record.get(1);
            provinces.add(province);
        }
        return provinces;
    }

	@Override
	protected String getDictionaryFileName() {
		// This is deliberately the city file, because provinces are taken from its second column.
		return "CostaRicaCity.csv";
	}

}
