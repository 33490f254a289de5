/*
 * Indexes a training set by tag. Each document under the training set directory is searched for
 * opening markup of every target tag from the subModels JSON list. Matches are recorded in two
 * multimaps: tag to absolute paths, and file name to tags. After checking that some target tag
 * occurs, the task writes one index per found tag, padded to minDocs documents. It then writes a
 * tags-by-document listing, JSON document counts per tag and an index of all documents into the
 * output directory. The optional randomSeed parameter is passed to every listing and write.
 */
package com.dorsadex.nlp.uima.workflow.task.tag;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This task creates training sets from the master training set (and required
 * additional artifacts) to be used to train each of the sub-models over
 * individual tags.
 */
public class CreatePerTagTrainingSetsTask extends BaseTask {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public static final String TRAINING_SET_DIR = "trainingSetDir";
	public static final String OUTPUT_DIR = "outputDir";
	public static final String MIN_DOCS = "minDocs";
	public static final String SUB_MODELS_JSON = "subModels";

	// additional artifacts added in the training sets
	private static final String TAGS_BY_DOCUMENT_FILENAME = "_tags_by_document";

	/**
	 * These are literal escape texts, backslash included, for angle brackets written as JSON
	 * Unicode escapes. They are turned back into "<" and ">" before matching.
	 */
	private static final String LESS_THAN_SIGN_UNICODE = "\\u003c";
	private static final String GREATER_THAN_SIGN_UNICODE = "\\u003e";

	@Parameter(TRAINING_SET_DIR)
	private String trainingSetDir;

	@Parameter(OUTPUT_DIR)
	private String outputDir;

	@Parameter(SUB_MODELS_JSON)
	protected String subModelsJson;

	// minimum number of docs in each training set
	@Parameter(MIN_DOCS)
	private int minDocs = 10;

	// list containing each tag to create a per tag training and test set for
	private List<String> targetTags;

	private Path outputDirPath;

	// field -> list of docs that has this field
	private ListMultimap<String, String> tagToDocs;
	// doc fileName (without path) -> list of tags that is in this doc
	private ListMultimap<String, String> docToTags;

	/**
	 * The output directory and any missing parents exist before execute writes into it. The target
	 * tags are parsed from a JSON array of strings.
	 */
	@Override
	public void init(Map<String, Object> params) throws Exception {
		super.init(params);
		outputDirPath = Paths.get(outputDir);
		Files.createDirectories(outputDirPath);

		targetTags = GsonUtils.GSON.fromJson(subModelsJson, GsonUtils.TYPE_LIST_STRING);

		tagToDocs = ArrayListMultimap.create();
		docToTags = ArrayListMultimap.create();
	}

	public void execute() {
		// Get seed for shuffling
		List<String> allDocs = new ArrayList<>();
		// The seed is null when no randomSeed parameter is given.
		Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);

		try (Stream<Path> fileStream = AutoMlFileUtils.listFiles(Paths.get(trainingSetDir), seed)) {
			fileStream.forEach(path -> {
				String docAbsolutePath = path.toAbsolutePath().toString();
				allDocs.add(docAbsolutePath);
				Set<String> tags = getExtractionTags(path);
				// docToTags is keyed by bare file name, while tagToDocs and allDocs hold absolute
				// paths. A document with no target tag adds nothing to either map but is still
				// listed in allDocs.
				docToTags.putAll(path.getFileName().toString(), tags);
				tags.forEach(tag -> tagToDocs.put(tag, docAbsolutePath));
			});

			// Validation runs before any index is written, so a training set without target tags
			// leaves only the output directory behind.
			isTrainingSetHasExtractionTags();

			writeDocumentsByTagFile(allDocs);

			writeTagsByDocumentFile();

			// This runs after the per-tag files, so the counts include padding. A tag found in 3
			// documents, with minDocs 10 and 20 documents overall, is counted as 10.
			writeNumberDocumentsPerField();

			// Index of all documents of the training set
			AutoMlFileUtils.writeFilePaths(outputDirPath.resolve("_all").toFile(), allDocs, seed);
		} catch (IOException e) {
			throw new SdkException(e);
		}
	}

	private Set<String> getExtractionTags(Path path) {
		Set<String> extractionTags = new HashSet<>();
		for (String extractionTag : targetTags) {
			try {
				String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
				if (content.contains(LESS_THAN_SIGN_UNICODE)) {
					content = content.replace(LESS_THAN_SIGN_UNICODE, "<").replace(GREATER_THAN_SIGN_UNICODE, ">");
				}
				// Only an opening tag followed by a space counts. For the tag "date", "<date id="
				// matches, but "<date>" and "<dates " do not.
				if (content.contains("<" + extractionTag + " ")) {
					extractionTags.add(extractionTag);
				}
			} catch (IOException e) {
				// A read failure is logged once per target tag, and the document is then treated
				// as lacking that tag instead of failing the task.
				logger.error("Error reading file {}", path, e);
			}
		}

		return extractionTags;
	}

	private void isTrainingSetHasExtractionTags() {
		// A key only enters tagToDocs together with a document, so no value is empty. allMatch is
		// therefore true exactly when no target tag key exists, since it returns true on an empty
		// stream.
		boolean trainingSetWithoutTargetTags = tagToDocs.asMap().entrySet().stream()
				.filter(entry -> targetTags.contains(entry.getKey()))
				.allMatch(entry -> entry.getValue().isEmpty());
		if (trainingSetWithoutTargetTags) {
			throw new TrainingSetValidationException("Training set doesn't contain any extraction tag!");
		}
	}

	private void writeDocumentsByTagFile(List<String> allDocs) {
		// Tags found in no document never became keys, so they get no index file. Each written
		// file is named after its tag.
		tagToDocs.keySet().forEach(tag -> {
			List<String> currentDocsByTag = tagToDocs.get(tag);
			int countDocsByTag = currentDocsByTag.size();
			if (countDocsByTag < minDocs) {
				logger.info("Not enough filtered documents for {}. Documents: {}, required: {}.", tag, countDocsByTag, minDocs);
				// currentDocsByTag is the multimap's live list, so padding also changes tagToDocs,
				// and sorting it later does the same.
				addDocumentsUpToMinDocs(currentDocsByTag, allDocs);
			}

			writeSortedDocumentsByTag(tag, currentDocsByTag, outputDirPath.resolve(tag));
		});
	}

	private void writeTagsByDocumentFile() throws IOException {
		List<String> tagsByDocList = docToTags.asMap().entrySet().stream()
				.map(entry -> entry.getKey() + ": " + entry.getValue())
				.collect(Collectors.toList());

		Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
		AutoMlFileUtils.writeFilePaths(outputDirPath.resolve(TAGS_BY_DOCUMENT_FILENAME).toFile(), tagsByDocList, seed);
	}

	private void writeNumberDocumentsPerField() {
		Map<String, Integer> numberOfDocsPerField = new HashMap<>();

		tagToDocs.asMap().forEach((key, value) -> numberOfDocsPerField.put(key, value.size()));

		try {
			FileUtils.writeStringToFile(outputDirPath.resolve("_number_of_documents_by_field").toFile(),
					GsonUtils.GSON.toJson(numberOfDocsPerField),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Write failures here are logged, and the task carries on.
			logger.error("Error writing file {}", "_number_of_documents_by_field", e);
		}
	}

	private void writeSortedDocumentsByTag(String tag, List<String> currentDocsByTag, Path outputPath) {
		Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
		Collections.sort(currentDocsByTag);

		try {
			AutoMlFileUtils.writeFilePaths(outputPath.toFile(), currentDocsByTag, seed);
		} catch (IOException e) {
			logger.error("Error writing index file for tag {}", tag, e);
			throw new SdkException(e);
		}
	}

	/**
	 * Adds documents from allDocs in listing order, skipping any already present, until the list
	 * reaches minDocs. With minDocs 10 and 3 tagged documents, the first 7 others are added. If
	 * allDocs is shorter than minDocs, every document ends up in the list.
	 */
	private void addDocumentsUpToMinDocs(Collection<String> currentDocsByTag, List<String> allDocs) {
		for (String doc : allDocs) {
			if (!currentDocsByTag.contains(doc)) {
				currentDocsByTag.add(doc);
			}
			if (currentDocsByTag.size() >= minDocs) {
				break;
			}
		}
	}

	public static class Descriptor extends TaskDescriptor<CreatePerTagTrainingSetsTask> {
		public Descriptor() {
			super(CreatePerTagTrainingSetsTask.class);
		}

		@Override
		public Descriptor parameter(String name, Object value) {
			return (Descriptor) super.parameter(name, value);
		}

		public Descriptor trainingSetDir(String trainingSetDir) {
			return parameter(TRAINING_SET_DIR, trainingSetDir);
		}

		public Descriptor outputDir(String outputDir) {
			return parameter(OUTPUT_DIR, outputDir);
		}

		public Descriptor subModels(String subModels) {
			return parameter(SUB_MODELS_JSON, subModels);
		}

		public Descriptor minDocs(int minDocs) {
			// The value is sent as text, so 10 becomes "10".
			return parameter(MIN_DOCS, String.valueOf(minDocs));
		}
	}

}
