/*
 * Builds one regular expression for street addresses and PO boxes from "Road.csv" plus fixed
 * words, tagged with mention type "streetRegexName2". readDictionary fills the inherited keyWords
 * with full words and fills this class's abbreviations set with abbreviations not already known.
 * buildRegex then joins the quoted abbreviations, matched case-sensitively, with the dictionary
 * words, matched case-insensitively. Both sets are shared state, so abbreviations appear in the
 * regex only if readDictionary ran before buildRegex.
 */
package com.dorsadex.nlp.uima.ner;

import java.io.IOException;
import java.io.Reader;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

@Deprecated
public class StreetNameRegexNerAnnotator2 extends BaseDictionaryNerAnnotator {

	public static final String MENTION_TYPE = "streetRegexName2";
	protected Set<String> abbreviations = new HashSet<>();

	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		TypeSystemDescription tsd = TypeSystemDescriptionFactory.createTypeSystemDescription(
				NamedEntityMention.class.getName() );
		return AnalysisEngineFactory.createEngineDescription(
				StreetNameRegexNerAnnotator2.class,
				tsd );
	}

	@SuppressWarnings( "Duplicates" )
	@Override
	public void initialize( UimaContext context ) throws ResourceInitializationException {
		// Set before super.initialize so the flag already holds while the parent's initialization
		// runs.
		this.isCaseSensitive = true;
		super.initialize( context );
	}

	@Override
	protected String getMentionType() {
		return MENTION_TYPE;
	}

	@Override
	protected void readDictionary( Reader reader ) throws IOException {
		CSVParser parser = new CSVParser( reader, CSVFormat.DEFAULT );
		for ( CSVRecord row : parser ) {
			String word = row.get( 0 ).trim();
			String abbreviation = row.get( 1 ).trim();
			keyWords.add( word );

			// Order matters: an abbreviation equal to an earlier row's word is skipped, but one
			// equal to a later row's word is kept. A row "STREET,ST" adds "ST", and also "St" from
			// lower-casing and then capitalizing.
			if ( !keyWords.contains( abbreviation ) && !abbreviations.contains( abbreviation ) ) {
				abbreviations.add( abbreviation );

				String capitalizedAbbreviation = WordUtils.capitalize( abbreviation.toLowerCase() );
				if ( !keyWords.contains( capitalizedAbbreviation ) && !abbreviations.contains( capitalizedAbbreviation ) ) {
					abbreviations.add( capitalizedAbbreviation );
				}
			}
		}
	}

	@Override
	protected String buildRegex( Set<String> acDictionaryWords ) {
		// Longest first, so the alternation tries a longer abbreviation before a shorter one that
		// is its prefix; subtracting string lengths cannot overflow.
		Comparator<String> lengthDescComparator = ( o1, o2 ) ->  o2.length() - o1.length();
		// Adding "BLDG" on every call keeps the abbreviation alternation non-empty even when the
		// dictionary supplied none.
		abbreviations.add( "BLDG" );
		List<String> sortedAbbreviations = abbreviations.stream().filter( StringUtils::isNotBlank )
				.sorted( lengthDescComparator )
				.map( Pattern::quote )
				.collect( Collectors.toList() );

		acDictionaryWords.add( "Building" );
		// For "12 Main St Suite 4B", "12" is the number, "Main " the capitalized word, "St" the
		// abbreviation and " Suite 4B" the optional unit suffix. For "P.O. Box 123", the first
		// branch matches and "123" lands in the named group PO.
		String regex = "\\b(" +
				"P\\.?\\s*O\\.?\\s*(?:(?i)Box)?[ ]{0,2}(?<PO>\\d{1,6})" + // PO Box
				")|" +
				"\\b(?:\\d+\\s*(?:[A-Z](?:\\w)*\\s+){1,5}(?:" + // Street number + Street name of 1-5 capitalized words
				// P.O. regex expressions may include skip for box keyword e.g. "P O BOX", "PO Number" etc. which are the same as separate "Box Number"
				"(?:" + StringUtils.join( sortedAbbreviations, "|" ) + ")" + // Street abbreviations
				"|(?i:" +
				buildTokenSpaceRegex( acDictionaryWords ) +
				"))(?:\\s|\\b|$)(?i:(?:suite|ste|no|room|floor|fl)\\s*\\d*-?[\\dA-Z]*)?)\\b";
		return regex;
	}

	@Override
	protected String getDictionaryFileName() {
		return "Road.csv";
	}

}
