/*
 * Builds one token-splitting regex per sub-model from an annotated training set and writes it to
 * outputDir as "<subModel>.txt". For each sub-model, every visible top-level training file is
 * parsed and the gold fields whose name equals the sub-model are found. The 1- and 2-character
 * contexts just before and after each gold span, and all non-word characters of the text, become
 * candidates. Candidates that never occur inside any gold value are kept and joined into an
 * alternation regex. init() must run first: it parses the sub-model list and prepares the document
 * definition generator and parser configuration shared by all parallel sub-model runs.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.tokenizer;

import com.dorsadex.document.AutoMLIeDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.component.DocumentDefinitionGenerator;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.lang3.StringUtils;

public class GenerateTokenizersTask extends BaseTask {

	/**
	 * Longest n-gram taken from each prefix and suffix context.
	 */
	private static final int MAX_GRAM = 2;

	public static final String PARAM_TRAINING_SET_DIR = "trainingSetDir";

	public static final String PARAM_TOKENIZERS_OUTPUT_DIR = "tokenizerOutputDir";

	public static final String PARAM_SUB_MODELS_JSON = "subModelsJson";

	@Parameter("autoMLDocumentParser")
	private AutoMLDocumentParser parser;

	@Parameter(PARAM_TRAINING_SET_DIR)
	private String trainingSetDir;

	@Parameter(PARAM_TOKENIZERS_OUTPUT_DIR)
	private String outputDir;

	@Parameter(PARAM_SUB_MODELS_JSON)
	private String subModelsJson;

	@Parameter("fields")
	private List<FieldInfo> fields;

	private List<String> subModels;

	/**
	 * Despite its name, this matches a word or whitespace character; removing all matches leaves
	 * only the non-word characters.
	 */
	private Pattern nonWordCharsPattern = Pattern.compile("[\\w\\s]");
	private Pattern spacePattern = Pattern.compile("\\s");

	protected DocumentDefinitionGenerator documentDefinitionGenerator;

	protected DocumentParserConfigurationData parserConfigurationData;

	@Override
	public void init(Map<String, Object> params) throws Exception {
		super.init(params);

		// subModelsJson must be a JSON array of strings; each entry is also the gold field name
		// searched for.
		this.subModels = GsonUtils.GSON.fromJson(subModelsJson, GsonUtils.TYPE_LIST_STRING);

		this.documentDefinitionGenerator = new DocumentDefinitionGenerator();
		this.documentDefinitionGenerator.initialize();

		// Every configured field code is marked as gold, so the parser keeps gold annotations for
		// all fields.
		Set<String> fieldCodes = new HashSet<>(FieldInfoUtils.getAllFieldCodes(fields));

		this.parserConfigurationData = new DocumentParserConfigurationData.Builder().fieldInfos(fields)
				.goldFields(fieldCodes).build();
	}

	public void execute() {
		try {

			Path tsDirPath = Paths.get(trainingSetDir);

			if (!tsDirPath.toFile().exists()) {
				throw new IllegalStateException("Training set dir " + trainingSetDir + " does not exist");
			}

			Path outputPath = Paths.get(outputDir);
			if (!outputPath.toFile().exists()) {
				Files.createDirectories(outputPath);
			}

			// Iterate over each model to make a separate tokenizer
			subModels.parallelStream().forEach(subModel -> {
				try {
					Path outputTokenizerFile = Paths.get(outputDir, subModel + ".txt");
					Set<String> tokenSplitters = findTokenSplitters(tsDirPath, subModel);
					String tokenSplitterRegex = createTokenSplitterRegex(tokenSplitters);
					Files.write(outputTokenizerFile, tokenSplitterRegex.getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					throw new SdkException("Error generating tokenizer for " + subModel, e);
				}
			});

		} catch (Exception e) {
			throw new SdkException(e);
		}

	}

	private Set<String> findTokenSplitters(Path trainingSet, String goldFieldName) throws IOException {
		List<String> goldValueStrings = new ArrayList<>();
		Map<String, Integer> contextNgramCount = new HashMap<>();
		Set<String> nonWordChars = new LinkedHashSet<>();

		// FalseFileFilter as the directory filter stops recursion, so only visible files directly
		// in the training-set directory are read.
		Collection<File> files = FileUtils.listFiles(trainingSet.toFile(), HiddenFileFilter.VISIBLE,
				FalseFileFilter.INSTANCE);

		for (File file : files) {
			Document document = parseDocument(file.toPath());
			String text = document.getText();

			Collection<GoldField> goldFields = document.findAll(GoldField.class);

			// Looks for all GoldField's prefix and suffix
			goldFields.stream().filter(gf -> gf.getName().equals(goldFieldName)).forEach(goldField -> {

				String goldValue = goldField.getText();

				// Context windows are up to 3 characters, clamped to the text bounds. For example,
				// a gold span beginning at 1 gets a 1-character prefix.
				int prefixStartIndex = Math.max(goldField.getBegin() - 3, 0);
				int suffixEndIndex = Math.min(goldField.getEnd() + 3, document.getText().length());

				String prefix = document.getText().substring(prefixStartIndex, goldField.getBegin());
				String suffix = document.getText().substring(goldField.getEnd(), suffixEndIndex);
				// The gold values are de-duplicated while keeping their first-seen order; they are
				// later used to reject candidates found inside gold text.
				if (!goldValueStrings.contains(goldValue)) {
					goldValueStrings.add(goldValue);
				}

				calculatePrefixNgramFrequencies(contextNgramCount, prefix);
				calculateSuffixNgramFrequencies(contextNgramCount, suffix);

			});

			// Find all non word characters in the text
			List<String> nonWordCharsInText = findAllNonWordChars(text);
			// Characters are collected from every file, not only files with gold fields, in
			// first-seen order.
			nonWordChars.addAll(nonWordCharsInText);

		}

		// Only n-grams that never appear inside a gold value survive this step.
		Set<String> contextNgram = getContextNgram(contextNgramCount, goldValueStrings);

		Set<String> splitters = getSplittersFromNgrams(contextNgram);

		List<String> nonWordCharsExceptGold = findNonWordCharsExceptGoldValue(goldValueStrings, nonWordChars);
		splitters.addAll(nonWordCharsExceptGold);

		return splitters;
	}

	/**
	 * N-grams are taken from the right end of the prefix, next to the gold value. For example, the
	 * prefix "a: " yields " " and ": ". Only whether a count is positive matters later, in
	 * getContextNgram.
	 */
	private void calculatePrefixNgramFrequencies(Map<String, Integer> contextNgramCount, String prefix) {
		if (!prefix.isEmpty()) {

			// calculates the uni-grams and bi-grams here
			for (int ngram = 1; ngram <= MAX_GRAM && prefix.length() >= ngram; ngram++) {
				String ngramString = StringUtils.right(prefix, ngram);
				if (!contextNgramCount.containsKey(ngramString)) {
					contextNgramCount.put(ngramString, StringUtils.countMatches(prefix, ngramString));
				} else {

					contextNgramCount.put(ngramString, (contextNgramCount.get(ngramString) + 1));
				}

			}
		}
	}

	private void calculateSuffixNgramFrequencies(Map<String, Integer> contextNgramCount, String suffix) {
		if (!suffix.isEmpty()) {

			// calculates the uni-grams and bi-grams here
			for (int ngram = 1; ngram <= MAX_GRAM && suffix.length() >= ngram; ngram++) {
				// Taken from the left end of the suffix, next to the gold value. For example, the
				// suffix ", b" yields "," and ", ".
				String ngramString = StringUtils.left(suffix, ngram);
				if (!contextNgramCount.containsKey(ngramString)) {
					contextNgramCount.put(ngramString, StringUtils.countMatches(suffix, ngramString));
				} else {
					contextNgramCount.put(ngramString, contextNgramCount.get(ngramString) + 1);
				}
			}
		}
	}

	/*
	 * Tries to find all non-word characters from the text
	 */
	private List<String> findAllNonWordChars(String text) {
		List<String> nonWordsChars = new ArrayList<>();

		text = nonWordCharsPattern.matcher(text).replaceAll("");

		for (int i = 0; i < text.length(); i++) {
			char nonWordChar = text.charAt(i);
			nonWordsChars.add(Character.toString(nonWordChar));
		}

		return nonWordsChars;
	}

	/*
	 * Picks ngrams that are never in the gold value
	 */
	private Set<String> getContextNgram(Map<String, Integer> contextNgramCount, List<String> goldValueStrings) {
		Set<String> contextNgram = new HashSet<>();

		for (Map.Entry<String, Integer> entry : contextNgramCount.entrySet()) {
			String contexNgram = entry.getKey();

			int goldValueMatchCount = 0;
			for (String goldValue : goldValueStrings) {
				// Occurrences are summed over all gold values. For example, "-" against the gold
				// value "12-34" counts 1, so "-" is rejected.
				goldValueMatchCount += StringUtils.countMatches(goldValue, contexNgram);
			}

			int insideCount = goldValueMatchCount;
			Integer outsideCount = entry.getValue();

			if ((insideCount == 0) && (outsideCount > 0)) {
				contextNgram.add(contexNgram);
			}
		}

		return contextNgram;
	}

	/*
	 * Checks that the string is a single non-whitespace character
	 */
	private boolean isNotWhiteSpaceChar(String key) {
		// Single whitespace characters fail this test; they are already covered by the \s in the
		// regex base class.
		return key.length() == 1 && !spacePattern.matcher(key).matches();
	}

	/*
	 * Removes the nonWordChars that are in positive examples
	 */
	private static List<String> findNonWordCharsExceptGoldValue(List<String> goldValueStrings, Set<String> nonWordChars) {

		List<String> splitters = new ArrayList<>();

		for (String nonWordChar : nonWordChars) {

			int goldValueMatchCount = 0;
			for (String goldValue : goldValueStrings) {
				// The loop stops at the first gold value containing the character, so a non-zero
				// count means the character is rejected.
				goldValueMatchCount = StringUtils.countMatches(goldValue, nonWordChar);
				if (goldValueMatchCount > 0)
					break;

			}

			if (goldValueMatchCount == 0) {
				splitters.add(nonWordChar);
			}

		}

		return splitters;

	}

	private Set<String> getSplittersFromNgrams(Set<String> contextNgram) {

		Set<String> splitters = new LinkedHashSet<>();

		for (String key : contextNgram) {
			// Any single non-whitespace character is kept here, including a word character.
			if (isNotWhiteSpaceChar(key)) {
				splitters.add(key);
			}

			// multi-char ngrams are kept only if they contain no word chars or line breaks
			if (key.length() > 1) {
				// For example, ": " is kept, while "x:" or ":\n" hits the continue and is skipped.
				Pattern p = Pattern.compile("[\\w\\n\\r]", Pattern.DOTALL);
				Matcher m = p.matcher(key);

				if (m.find())
					continue;

				splitters.add(key);
			}
		}

		return splitters;
	}

	private String createTokenSplitterRegex(Set<String> splitters) {

		// The base class always splits on whitespace, 'ǀ' and '|'. Each splitter is quoted so
		// regex metacharacters match literally. For example, {"-", ", "} gives
		// (([\s\ǀ\|])|(\Q-\E)|(\Q, \E)).
		StringBuilder splitterRegex = new StringBuilder("(([\\s\\ǀ\\|])");

		for (String splitter : splitters) {

			splitterRegex.append("|(").append(Pattern.quote(splitter)).append(")");

		}

		splitterRegex.append(")");

		return splitterRegex.toString();

	}

	private Document parseDocument(Path file) throws IOException {
		DocumentDefinition documentDefinition = this.documentDefinitionGenerator.prepareDocumentDefinition(file);
		// The cast requires the parser to return an AutoMLIeDocument. Turning on showGoldElements
		// makes the gold fields visible to findAll in findTokenSplitters.
		Document document = this.parser.process(documentDefinition, parserConfigurationData);
		((AutoMLIeDocument) document).setMode(new DocumentMode().showGoldElements(true));

		return document;
	}

	public static class Builder {

		private String trainingSetDir;

		private String outputDir;

		private String subModelsJson;

		private AutoMLDocumentParser parser;

		protected List<FieldInfo> fields;

		public Builder parser(AutoMLDocumentParser parser) {
			this.parser = parser;
			return this;
		}

		public Builder fields(List<FieldInfo> fields) {
			this.fields = fields;
			return this;
		}

		/**
		 * The directory containing the training set
		 * 
		 * @param trainingSetDir
		 *            training set directory
		 * @return builder
		 */
		public Builder trainingSetDir(String trainingSetDir) {
			this.trainingSetDir = trainingSetDir;
			return this;
		}

		/**
		 * The directory in which to output the generated tokenizer file
		 * 
		 * @param outputDir
		 *            the tokenizer output directory
		 * @return builder
		 */
		public Builder outputDir(String outputDir) {
			this.outputDir = outputDir;
			return this;
		}

		/**
		 * List of all sub-models for which to generate a tokenizer
		 * 
		 * @param subModelsJson
		 *            a list of sub-models in JSON format
		 * @return builder
		 */
		public Builder subModels(String subModelsJson) {
			this.subModelsJson = subModelsJson;
			return this;
		}

		public TaskDescriptor<GenerateTokenizersTask> build() {
			TaskDescriptor<GenerateTokenizersTask> taskDescriptor = new TaskDescriptor<>(GenerateTokenizersTask.class);

			taskDescriptor.parameter(PARAM_TRAINING_SET_DIR, trainingSetDir);
			taskDescriptor.parameter(PARAM_TOKENIZERS_OUTPUT_DIR, outputDir);
			taskDescriptor.parameter(PARAM_SUB_MODELS_JSON, subModelsJson);
			taskDescriptor.parameter("fields", fields);
			taskDescriptor.parameter("autoMLDocumentParser", parser);

			return taskDescriptor;
		}

	}

}
