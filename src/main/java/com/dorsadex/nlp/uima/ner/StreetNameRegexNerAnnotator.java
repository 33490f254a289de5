/*
 * Finds street addresses like "123 Main St" or "5 Oak Hill Route 9". A match is a house number, a
 * token starting with an upper-case letter, up to ten optional further characters, then a street
 * suffix.
 */
package com.dorsadex.nlp.uima.ner;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

@Deprecated
public class StreetNameRegexNerAnnotator extends Re2jBasedNerAnnotator {

	/**
	 * The inline (?i) makes only the suffix list case-insensitive, so the first letter of the name
	 * must be upper case.
	 */
	public static final String STREET_NAME_REGEX = "\\b\\d+\\s+[A-Z]\\S*\\s+(.{1,10}\\s+)?(?i)" +
			"(ST|STREET|RD|ROAD|AVE|AVENUE|LN|LANE|PK|PARK|WAY|Hwy|Highway|Freeway|" +
			"Blvd|Boulevard|Dr|Drive|Ct|Court|Turnpike|Pike|Mall|Parkway|Center|Ctr|Plaza|Square|" +
			"Route\\s+\\d+|" +
			"Highway\\s+\\d+" +
			")\\b";
	public static final String MENTION_TYPE = "streetRegexName";
	public static final String NER_STREET_NAME = MENTION_TYPE;

	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		return getDescription( StreetNameRegexNerAnnotator.class, STREET_NAME_REGEX, NER_STREET_NAME );
	}

}
