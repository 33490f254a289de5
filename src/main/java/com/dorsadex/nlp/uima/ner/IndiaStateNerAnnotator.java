/*
 * Dictionary-based annotator for names of Indian states, read from the UTF-16 CSV file
 * "IndiaStates.csv". Each row yields its column 0 as a name and columns 1 to 3 as alternative
 * forms. Every non-blank value is added to one set of entries, which the base class searches for
 * in the text. The descriptor sets the caseSensitive parameter to true.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * A NER annotator based on dictionary search of Indian states. State full names, map states names and
 * short/medium/long notation states names are used.
 */
@Deprecated
public class IndiaStateNerAnnotator extends AhoCorasickDictionaryNerAnnotator {

	public static final String MENTION_TYPE = "inStateName";

	protected final Set<String> abbreviations = new HashSet<>();

	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		return getDescription(null);
	}

	public static AnalysisEngineDescription getDescription(final String dictionaryFolderPath) throws ResourceInitializationException {
		TypeSystemDescription typeSystemDescription =
				TypeSystemDescriptionFactory.createTypeSystemDescription(NamedEntityMention.class.getName());

		// Passes the configuration as name and value pairs, and the dictionary folder path may be
		// null.
		return AnalysisEngineFactory.createEngineDescription(IndiaStateNerAnnotator.class, typeSystemDescription,
				"dictionaryFolderPath", dictionaryFolderPath,
				"caseSensitive", Boolean.TRUE);
	}

	@Override
	protected String getMentionType() {
		return MENTION_TYPE;
	}

	@Override
	protected Collection<String> readDictionary(final Reader reader) throws IOException {
		// A set is used, so a form that repeats across rows or columns is stored only once.
		final Collection<String> dictionary = new HashSet<>();

		// The default CSV format has no header handling, so the first row is read as data. Each
		// row needs at least four columns, or record.get fails.
		final CSVParser parser = new CSVParser(reader, CSVFormat.DEFAULT);
		for (CSVRecord record : parser) {
			// The three alternative forms are trimmed, and any that are blank are skipped.
			String stateAbbreviation1 = record.get(1).trim();
			String stateAbbreviation2 = record.get(2).trim();
			String stateAbbreviation3 = record.get(3).trim();
			if (StringUtils.isNotBlank(stateAbbreviation1)) {
				dictionary.add(stateAbbreviation1);
			}
			if (StringUtils.isNotBlank(stateAbbreviation2)) {
				dictionary.add(stateAbbreviation2);
			}
			if (StringUtils.isNotBlank(stateAbbreviation3)) {
				dictionary.add(stateAbbreviation3);
			}
			// Column 0 is added as is, with no trimming and no blank check.
			String word = record.get(0);
			dictionary.add(word);
		}
		return dictionary;
	}

	@Override
	protected String getDictionaryFileName() {
		return "IndiaStates.csv";
	}

	@Override
	protected Charset getDictionaryCharset() {
		// The dictionary file must be encoded in UTF-16, or it will not decode correctly.
		return Charsets.UTF_16;
	}

}
