/*
 * Builds a case-sensitive dictionary annotator for state and province names, marked with the
 * mention type "worldStateName". loadDictionaries fills two stores. Full names and their
 * accent-stripped spellings go into the inherited keyWords, which the base findNERs matches. Short
 * codes go into abbreviations, which only the token scan in findNERs consults. Each dictionary is
 * read from the configured file path when one is set, and otherwise from a bundled classpath
 * resource. A failure in one dictionary is logged as a warning and the remaining dictionaries
 * still load.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.common.base.Charsets;
import com.google.re2j.Matcher;
import com.google.re2j.Pattern;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * A dictionary based UIMA Annotator which annotates ISO country states
 * and states of Australia, Canada, India, and US.
 *
 * @Input none
 *
 * @Output {@link org.cleartk.ne.type.NamedEntityMention}
 * 			for Named Entity "worldStateName"
 */
@Deprecated
public class WorldStateNerAnnotator extends BaseMultiDictionaryNerAnnotator {

	// Pattern to cover for short abbreviation of states
	// which should be found only in match case
	private static final Pattern shortTokenPattern = Pattern.compile("(?m:(?:^|[^\\w])(\\w{2,3})(?:$|[^\\w]))");

	public static final String MENTION_TYPE = "worldStateName";
	
	/**
	 * Classpath defaults, used only when the matching path parameter is null.
	 */
	private static final String DICTIONARY_ISO_COUNTRY_STATES_TXT = 
			"/dictionary/ISO_Country_States.txt";
	private static final String DICTIONARY_US_STATES_CSV = 
			"/dictionary/UsStates.csv";
	private static final String DICTIONARY_CANADA_STATES_CSV =
			"/dictionary/CanadaStates.csv";
	private static final String DICTIONARY_AUSTRALIA_STATES_CSV =
			"/dictionary/AustraliaStates.csv";
	private static final String DICTIONARY_INDIA_STATES_CSV =
			"/dictionary/IndiaStates.csv";
	
	/**
	 * String used for annotation and not turned into matching case
	 */
	protected Set<String> abbreviations = new HashSet<>();

	/**
	 * Each path parameter is optional; leaving it unset selects the bundled resource of the same
	 * kind.
	 */
	public static final String PARAM_ISO_COUNTRY_STATE_DICTIONARY_PATH = "isoCountryStateDictionaryPath";
	@ConfigurationParameter(
			name = PARAM_ISO_COUNTRY_STATE_DICTIONARY_PATH,
			mandatory = false)
	private String isoCountryStateDictionaryPath;
	
	public static final String PARAM_US_STATE_DICTIONARY_PATH = "usStateDictionaryPath";
	@ConfigurationParameter(
			name = PARAM_US_STATE_DICTIONARY_PATH,
			mandatory = false)
	private String usStateDictionaryPath;

	public static final String PARAM_CANADA_STATE_DICTIONARY_PATH = "canadaStateDictionaryPath";
	@ConfigurationParameter(
			name = PARAM_CANADA_STATE_DICTIONARY_PATH,
			mandatory = false)
	private String canadaStateDictionaryPath;

	public static final String PARAM_AUSTRALIA_STATE_DICTIONARY_PATH = "australiaStateDictionaryPath";
	@ConfigurationParameter(
			name = PARAM_AUSTRALIA_STATE_DICTIONARY_PATH,
			mandatory = false)
	private String australiaStateDictionaryPath;

	public static final String PARAM_INDIA_STATE_DICTIONARY_PATH = "indiaStateDictionaryPath";
	@ConfigurationParameter(
			name = PARAM_INDIA_STATE_DICTIONARY_PATH,
			mandatory = false)
	private String indiaStateDictionaryPath;
	
	/**
	 * With no parameters set, every dictionary comes from the bundled resources.
	 */
	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		TypeSystemDescription typeSystemDescription =
				TypeSystemDescriptionFactory.createTypeSystemDescription(
						NamedEntityMention.class.getName());
		return AnalysisEngineFactory.createEngineDescription(
				WorldStateNerAnnotator.class, 
				typeSystemDescription);
	}
	
	public static AnalysisEngineDescription getDescription(
			String isoCountryStateDictionaryPath,
			String usStateDictionaryPath,
			String canadaStateDictionaryPath,
			String australiaStateDictionaryPath,
			String indiaStateDictionaryPath) throws ResourceInitializationException {
		TypeSystemDescription typeSystemDescription =
				TypeSystemDescriptionFactory.createTypeSystemDescription(
						NamedEntityMention.class.getName());
		return AnalysisEngineFactory.createEngineDescription(
				WorldStateNerAnnotator.class, 
				typeSystemDescription,
				PARAM_ISO_COUNTRY_STATE_DICTIONARY_PATH,
				isoCountryStateDictionaryPath,
				PARAM_US_STATE_DICTIONARY_PATH,
				usStateDictionaryPath,
				PARAM_CANADA_STATE_DICTIONARY_PATH,
				canadaStateDictionaryPath,
				PARAM_AUSTRALIA_STATE_DICTIONARY_PATH,
				australiaStateDictionaryPath,
				PARAM_INDIA_STATE_DICTIONARY_PATH, 
				indiaStateDictionaryPath);
	}

	@Override
	public void initialize(UimaContext aContext) throws ResourceInitializationException {
		// Assigned before delegating, so matching is case-sensitive from the start of the
		// superclass initialization.
		isCaseSensitive = true;
		super.initialize(aContext);
	}

	@Override
	protected String getMentionType() {
		return MENTION_TYPE;
	}
	
	@Override
	protected void loadDictionaries() {
		if (isoCountryStateDictionaryPath != null) {
			File file = new File(isoCountryStateDictionaryPath);
			// The ISO list is decoded as UTF-16, unlike the US, Canada and Australia CSVs, which
			// are decoded as UTF-8.
			try (Reader reader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_16)) {
				readIsoCountryStates(reader);
			} catch (Exception e) {
				getLogger().warn("Error reading file: " + file.getAbsolutePath() + " for: " + getClass().getSimpleName(), e);
			}
		} else {
			// If the resource is absent, building the reader throws, and the catch below logs that
			// as a warning.
			try (Reader reader = new InputStreamReader(getClass().getResourceAsStream(DICTIONARY_ISO_COUNTRY_STATES_TXT), Charsets.UTF_16)) {
				readIsoCountryStates(reader);
			} catch (Exception e) {
				getLogger().warn("Error reading file: " + DICTIONARY_ISO_COUNTRY_STATES_TXT + " for: " + getClass().getSimpleName(), e);
			}
		}
		
		// load the four per-country state dictionaries,
		// which also contain the state abbreviations

		loadCsvDictionary(usStateDictionaryPath, DICTIONARY_US_STATES_CSV);
		// Each call reads its own source, so an error in one CSV does not stop the others from
		// loading.
		loadCsvDictionary(canadaStateDictionaryPath, DICTIONARY_CANADA_STATES_CSV);
		loadCsvDictionary(australiaStateDictionaryPath, DICTIONARY_AUSTRALIA_STATES_CSV);

		// India is loaded separately because its rows carry three abbreviation columns and the
		// file is UTF-16.
		loadIndiaStates();
	}
	
	@Override
	public List<NER> findNERs(String text) {
		List<NER> ners = super.findNERs(text);
		// Finds 2–3 character word tokens bounded by a non-word character or a line edge; longer
		// words such as "Texas" fail because a fourth word character follows.
		Matcher matcher = shortTokenPattern.matcher(text);
		int offset = 0;
		while (matcher.find(offset)) {
			String candidate = matcher.group(1);
			// The set lookup is exact, so "ny" does not match the code "NY".
			if (abbreviations.contains(candidate)) {
				ners.add(new NER(candidate, matcher.start(1), matcher.end(1)));
			}
			// Resuming at end(1) rather than end() leaves the trailing separator for the next
			// match to use as its leading boundary. For "NY CA", the search resumes at index 2 and
			// the space before "CA" is available, so "CA" is matched at 3–5. Resuming at end() = 3
			// would start on "C", and no boundary would be left in front of it.
			offset = matcher.end(1);
		}
		return ners;
	}
	
	/**
	 * Loading Indian states names from dictionary.
	 * Stores found terms for further use.
	 */
	private void loadIndiaStates() {
		if (indiaStateDictionaryPath != null) {
			File file = new File(indiaStateDictionaryPath);
			try (Reader reader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_16)) {
				readIndiaStates(reader);
			} catch (Exception e) {
				getLogger().warn("Error reading file: " + file.getAbsolutePath() + " for: " + getClass().getSimpleName(), e);
			}
		} else {
			try (Reader reader = new InputStreamReader(getClass().getResourceAsStream(DICTIONARY_INDIA_STATES_CSV), Charsets.UTF_16)) {
				readIndiaStates(reader);
			} catch (Exception e) {
				getLogger().warn("Error reading file: " + DICTIONARY_INDIA_STATES_CSV + " for: " + getClass().getSimpleName(), e);
			}
		}

	}
	
	/**
	 * Column 0 is the state name and columns 1–3 are optional abbreviations. A row with fewer than
	 * four columns makes record.get throw; the caller logs this, and rows read before it stay
	 * loaded.
	 */
	private void readIndiaStates(final Reader reader) throws IOException {
		CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT);
		for (CSVRecord record : csvParser) {
			// Abbreviations are trimmed and skipped when blank, but the name in column 0 is stored
			// untrimmed.
			String abbreviation = record.get(1).trim();
			if (StringUtils.isNotBlank(abbreviation)) {
				abbreviations.add(abbreviation);
			}
			abbreviation = record.get(2).trim();
			if (StringUtils.isNotBlank(abbreviation)) {
				abbreviations.add(abbreviation);
			}
			abbreviation = record.get(3).trim();
			if (StringUtils.isNotBlank(abbreviation)) {
				abbreviations.add(abbreviation);
			}
			// The name is added even when all three abbreviation columns are empty.
			keyWords.add(record.get(0));
		}
	}

	/**
	 * Shared loader for the two-column CSVs; the parameter path overrides defaultPath.
	 */
	private void loadCsvDictionary(String dictionaryPath, String defaultPath) {
		if (dictionaryPath != null) {
			File file = new File(dictionaryPath);
			try (Reader reader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_8)) {
				readAbbreviatedStates(reader);
			} catch (Exception e) {
				getLogger().warn("Error reading file: " + file.getAbsolutePath() + " for: " + getClass().getSimpleName(), e);
			}
		} else {
			try (Reader reader = new InputStreamReader(getClass().getResourceAsStream(defaultPath), Charsets.UTF_8)) {
				readAbbreviatedStates(reader);
			} catch (Exception e) {
				getLogger().warn("Error reading file: " + defaultPath + " for: " + getClass().getSimpleName(), e);
			}
		}
		
	}
	
	/**
	 * Column 0 is the name and column 1 the abbreviation. A row with only one column throws, which
	 * ends the read for that file.
	 */
	private void readAbbreviatedStates(final Reader reader) throws IOException {
		CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT);
		for (CSVRecord record : csvParser) {
			String abbreviation = record.get(1).trim();
			if (StringUtils.isNotBlank(abbreviation)) {
				abbreviations.add(abbreviation);
			}
			keyWords.add(record.get(0));
		}
	}
	
	/**
	 * Loading ISO country-state dictionary.
	 */
	private void loadIsoCountryStates() {
		// Same path-or-resource choice and UTF-16 decoding as the ISO branch of loadDictionaries.
		if (isoCountryStateDictionaryPath != null) {
			File file = new File(isoCountryStateDictionaryPath);
			try (Reader reader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_16)) {
				readIsoCountryStates(reader);
			} catch (Exception e) {
				getLogger().warn("Error reading file: " + file.getAbsolutePath() + " for: " + getClass().getSimpleName(), e);
			}
		} else {
			try (Reader reader = new InputStreamReader(getClass().getResourceAsStream(DICTIONARY_ISO_COUNTRY_STATES_TXT), Charsets.UTF_16)) {
				readIsoCountryStates(reader);
			} catch (Exception e) {
				getLogger().warn("Error reading file: " + DICTIONARY_ISO_COUNTRY_STATES_TXT + " for: " + getClass().getSimpleName(), e);
			}
		}
	}
	
	private void readIsoCountryStates(final Reader reader) throws IOException {
		// Tab-delimited format; only column 3 is used.
		CSVParser csvParser = new CSVParser(reader, CSVFormat.TDF);
		for (CSVRecord record : csvParser) {
			// Besides the name itself, each line adds one variant per accented character, and each
			// variant replaces only that one character. For "Ağdaş", the ğ line gives "Agdaş" and
			// the ş line gives "Ağdas", but no "Agdas" is produced. When the name lacks the
			// character, the variant equals the original. Only the listed letters are mapped, so,
			// for example, uppercase "Ç" is kept.
			keyWords.add(record.get(3));
			keyWords.add(record.get(3).replaceAll("ä", "a"));
			keyWords.add(record.get(3).replaceAll("ā", "a"));
			keyWords.add(record.get(3).replaceAll("á", "a"));
			keyWords.add(record.get(3).replaceAll("Ā", "A"));
			keyWords.add(record.get(3).replaceAll("ç", "c"));
			keyWords.add(record.get(3).replaceAll("ë", "e"));
			keyWords.add(record.get(3).replaceAll("é", "e"));
			keyWords.add(record.get(3).replaceAll("è", "e"));
			keyWords.add(record.get(3).replaceAll("ǝ", "e"));
			keyWords.add(record.get(3).replaceAll("ğ", "g"));
			keyWords.add(record.get(3).replaceAll("ḩ", "h"));
			keyWords.add(record.get(3).replaceAll("ī", "i"));
			keyWords.add(record.get(3).replaceAll("í", "i"));
			keyWords.add(record.get(3).replaceAll("Ī", "I"));
			keyWords.add(record.get(3).replaceAll("İ", "I"));
			keyWords.add(record.get(3).replaceAll("ó", "o"));
			keyWords.add(record.get(3).replaceAll("ö", "o"));
			keyWords.add(record.get(3).replaceAll("ş", "s"));
			keyWords.add(record.get(3).replaceAll("Ş", "S"));
			keyWords.add(record.get(3).replaceAll("ţ", "t"));
			keyWords.add(record.get(3).replaceAll("ū", "u"));
			keyWords.add(record.get(3).replaceAll("ü", "u"));
		}
	}

}
