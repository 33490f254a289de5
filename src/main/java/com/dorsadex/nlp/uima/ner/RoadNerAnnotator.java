/*
 * Dictionary-based recognizer for road-name words, emitting mention type "roadName" over
 * NamedEntityMention. The Aho-Corasick base is pointed at "Road.csv" in the configured folder and
 * gets its keywords from readDictionary. readDictionary turns each CSV row of full word and
 * abbreviation into two lower-cased keywords. The engine is built with caseSensitive false, which
 * agrees with that lower-casing.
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
public class RoadNerAnnotator extends AhoCorasickDictionaryNerAnnotator {

	public static final String MENTION_TYPE = "roadName";
	protected Set<String> abbreviations = new HashSet<>();

	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		return getDescription( null );
	}

	public static AnalysisEngineDescription getDescription( String dictionaryFolderPath )
			throws ResourceInitializationException {
		TypeSystemDescription tsd = TypeSystemDescriptionFactory.createTypeSystemDescription(
				NamedEntityMention.class.getName() );
		return AnalysisEngineFactory.createEngineDescription(
				RoadNerAnnotator.class,
				tsd,
				"dictionaryFolderPath", dictionaryFolderPath,
				"caseSensitive", false );
	}

	@Override
	protected String getMentionType() {
		return MENTION_TYPE;
	}


	@Override
	protected Collection<String> readDictionary( Reader reader ) throws IOException {
		Collection<String> keyWords = new HashSet<>();

		CSVParser parser = new CSVParser( reader, CSVFormat.DEFAULT );
		// Each row needs at least two columns because column 1 is read unconditionally; a row
		// "Street, St" yields "street" and "st", and repeats collapse in the HashSet.
		for ( CSVRecord row : parser ) {
			String word = row.get( 0 ).trim().toLowerCase();
			String abbreviation = row.get( 1 ).trim().toLowerCase();
			keyWords.add( word );
			keyWords.add( abbreviation );
		}
		return keyWords;
	}

	@Override
	protected String getDictionaryFileName() {
		return "Road.csv";
	}

}
