/*
 * Finds countries by full name through the inherited trie, and by two- or three-character ISO
 * codes through a separate regex scan. loadDictionary fills keyWords and abbreviations from
 * Iso31661 and returns only the simplified names as trie entries. findNERs then appends code
 * mentions to the trie results, so loadDictionary must run before findNERs for abbreviations to be
 * filled.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.dorsadex.nlp.uima.util.Iso31661;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * A NER annotator that detects country names and ISO 3166-1 country codes using Aho-Corasick trie.
 * 
 *
 */
@Deprecated
public class CountryNerAnnotator extends AhoCorasickDictionaryNerAnnotator {

	public static final String MENTION_TYPE = "country";
	/**
	 * Captures a run of two or three word characters bounded by line edges or non-word characters.
	 * Longer runs such as "USAX" fail the trailing boundary.
	 */
	private static final Pattern shortTokenPattern = Pattern.compile("(?m:(?:^|[^\\w])(\\w{2,3})(?:$|[^\\w]))");

	private static final String FAKE = "any non-empty string";

	protected Set<String> keyWords = new HashSet<>();
	protected Set<String> abbreviations = new HashSet<>();

	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		TypeSystemDescription typeSystemDescription = TypeSystemDescriptionFactory.createTypeSystemDescription(
				NamedEntityMention.class.getName());

		return AnalysisEngineFactory.createEngineDescription(
				CountryNerAnnotator.class, typeSystemDescription,
				"caseSensitive", false,
				"dictionaryFolderPath", null
		);
	}

	@Override
	protected String getDictionaryFileName() {
		// Placeholder: the dictionary is built from ISO 3166-1 data in loadDictionary
		return FAKE;
	}

	@Override
	protected Collection<String> loadDictionary() {

		// Names go to the trie, while codes are kept aside for the exact token scan in findNERs.
		keyWords.addAll(Iso31661.getCountryNames());
		abbreviations.addAll(Iso31661.getAlpha2Codes());
		abbreviations.addAll(Iso31661.getAlpha3Codes());

		List<String> keywordsAsRegex = new LinkedList<>();
		// Names are lowercased, and every non-letter becomes a space, so "Guinea-Bissau" becomes
		// "guinea bissau".
		keywordsAsRegex.addAll(keyWords.stream().map(keyword -> keyword.toLowerCase().replaceAll("[^a-zA-Z]", " "))
				.collect(Collectors.toList()));

		return keywordsAsRegex;
	}

	@Override
	protected String getMentionType() {
		return MENTION_TYPE;
	}

	@Override
	public List<NER> findNERs(String input) {

		List<NER> ners = super.findNERs(input);
		Matcher m = shortTokenPattern.matcher(input);

		// The next search starts at the end of the captured token, not the match, so a shared
		// separator can be reused: in "US UK", "US" spans 0 to 2, and the scan from 2 then finds
		// "UK" at 3 to 5.
		for (int i = 0; m.find(i); i = m.end(1)) {

			String foundMatch = m.group(1);

			// The lookup is exact and case-sensitive, so the token must appear in abbreviations
			// exactly as written.
			if (abbreviations.contains(foundMatch)) {

				ners.add(new NER(foundMatch, m.start(1), m.end(1)));

			}

		}

		return ners;
	}

}
