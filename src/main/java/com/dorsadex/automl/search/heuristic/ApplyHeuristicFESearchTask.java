/*
 * Narrows a JSON configuration's feature extractor list to the best-scoring extractors. execute
 * first reads per-extractor result files, keeping only hashes listed in the filtered-features
 * file. It scores them with the max-precision heuristic that init creates, so init must run first,
 * and writes every score highest first. It then takes ids at or above the threshold, up to the
 * count limit, and adds the extractors that the hypermodel fixes as constants. Finally it writes
 * that id set and rewrites the config's "FE" entry in place.
 */
package com.dorsadex.automl.search.heuristic;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.automl.search.fe.reader.FeResultsReader;
import com.dorsadex.automl.search.fe.reader.IeFeResultReader;
import com.dorsadex.automl.search.heuristic.ie.IeFeatureExtractorResult;
import com.dorsadex.automl.search.heuristic.ie.IeHeuristic;
import com.dorsadex.automl.search.heuristic.ie.MaxPrecisionFESelectionIeHeuristic;
import com.dorsadex.automl.search.heuristic.util.HeuristicUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Applies heuristic to select best NLP components.
 */
public class ApplyHeuristicFESearchTask extends BaseFeatureSearchTask {

	/**
	 * JSON configuration file; its feature extractor list is narrowed to the selected ones.
	 */
	public static final String PARAM_CONFIG_FILE_PATH = "configFile";
	/**
	 * Folder with feature extractor result files.
	 */
	public static final String PARAM_HEURISTIC_INPUT_DATA_PATH = "heuristicInputData";
	/**
	 * File to write the ids of selected components to.
	 */
	public static final String PARAM_BEST_IDS_OUTPUT_PATH = "bestIdsOutput";
	/**
	 * Maximum number of components to select.
	 */
	public static final String PARAM_COMPONENT_COUNT_LIMIT = "componentCountLimit";
	/**
	 * Minimum score for a component to be selected.
	 */
	public static final String PARAM_SCORE_THRESHOLD = "scoreThreshold";
	/**
	 * A file name to save heuristic results with names and scores of components.
	 */
	public static final String PARAM_HEURISTIC_OUTPUT_PATH = "heuristicOutput";
	/**
	 * Path to file with allowed FEs hashes
	 */
	public static final String PARAM_FILTERED_FEATURES_FILE = "frequentFeaturesFile";

	/* Default values */
	private static final long DEFAULT_COMPONENT_COUNT_LIMIT = 50;
	/**
	 * Results scoring below this are dropped before the count limit is applied. With both
	 * defaults, at most 50 ids come from the heuristic before the required extractors are added.
	 */
	private static final double DEFAULT_SCORE_THRESHOLD = 0.001;

	@Parameter(PARAM_CONFIG_FILE_PATH)
	private String configFilePath;

	@Parameter(PARAM_HEURISTIC_INPUT_DATA_PATH)
	private String heuristicInputFilePath;

	@Parameter(PARAM_BEST_IDS_OUTPUT_PATH)
	private String bestIdsOutputFilePath;

	@Parameter(PARAM_COMPONENT_COUNT_LIMIT)
	private long componentCountLimit = DEFAULT_COMPONENT_COUNT_LIMIT;

	@Parameter(PARAM_SCORE_THRESHOLD)
	private double scoreThreshold = DEFAULT_SCORE_THRESHOLD;

	@Parameter(PARAM_HEURISTIC_OUTPUT_PATH)
	private String heuristicOutput;

	@Parameter(PARAM_FILTERED_FEATURES_FILE)
	private String filteredFeaturesFile;

	private IeHeuristic heuristic;

	@Override
	public void init(Map<String, Object> params) throws Exception {
		super.init(params);
		heuristic = new MaxPrecisionFESelectionIeHeuristic();
	}

	@Override
	public void execute() {
		try {
			Collection<IeFeatureExtractorResult> feResult = readFeResults();

			Collection<HeuristicResult> heuristicResults = heuristic.apply(feResult);
			writeHeuristicResults(heuristicResults);

			// Filtering comes before sorting and limiting, so the limit keeps the highest scores
			// among those that pass. For example, scores 0.9, 0.5 and 0.0005 with limit 1 yield
			// only the 0.9 id, and 0.0005 never counts toward the limit. Collecting into a set
			// merges repeated component ids, so the set can end up smaller than the limit.
			Set<String> bestIds = heuristicResults.stream()
					.filter(result -> result.getScore() >= scoreThreshold)
					.sorted(Comparator.comparingDouble(HeuristicResult::getScore).reversed())
					.map(HeuristicResult::getComponentId)
					.limit(componentCountLimit)
					.collect(Collectors.toSet());

			/* All components defined in initial configuration should be kept in the subsequent steps */
			bestIds.addAll(findRequiredExtractors());

			// The written ids include the required extractors added above, so later steps keep
			// them even if they scored low or had no results at all.
			ComponentRegisterUtils.writeComponentIds(bestIds, Paths.get(bestIdsOutputFilePath));

			// The config file is both input and output. It is read here and overwritten below with
			// only the chosen extractors, so running the task again narrows an already narrowed
			// list.
			Map<String, Object> config = (Map<String, Object>) JsonSerializationUtil.readObject(configFilePath);

			Collection<FeatureExtractor> featuresExtractors = findBestExtractors(bestIds, config);

			config.put("FE", featuresExtractors);

			JsonSerializationUtil.writeObject(configFilePath, config);

		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write configuration file.", e);
		}
	}

	/**
	 * Hands every entry directly inside the input folder to the reader; each file yields a
	 * collection of results, and these are concatenated into one list. The allowed hashes go into
	 * a HashSet, so each predicate check is a constant-time lookup. The directory stream is closed
	 * by try-with-resources.
	 */
	private List<IeFeatureExtractorResult> readFeResults() throws IOException {
		Path featuresDir = Paths.get(heuristicInputFilePath);
		try (Stream<Path> feFiles = Files.list(featuresDir)) {
			Set<Long> filteredFeatures = new HashSet<>(FeatureExtractorHashUtils.readComponentHashes(Paths.get(filteredFeaturesFile)));
			FeResultsReader<IeFeatureExtractorResult> feResultsReader = new IeFeResultReader(filteredFeatures::contains);
			return feFiles
					.map(feResultsReader::readResults)
					.flatMap(Collection::stream)
					.collect(Collectors.toList());
		}
	}

	/**
	 * Keeps the config's extractors, in their original order, whose generated id is in the chosen
	 * set. Chosen ids with no matching extractor in the config contribute nothing.
	 */
	private Collection<FeatureExtractor> findBestExtractors(Set<String> ids, Map<String, Object> config) {
		List<FeatureExtractor> featureExtractors = 
			(List<FeatureExtractor>) config.get("FE");
		return featureExtractors.stream()
				.filter(fe -> ids.contains(ComponentRegisterUtils.generateId(fe)))
				.collect(Collectors.toList());
	}

	/**
	 * Sorts all heuristic results, including those below the threshold, highest score first before
	 * saving, so the statistics file lists every scored component.
	 */
	private void writeHeuristicResults(Collection<HeuristicResult> results) {
		List<HeuristicResult> sortedResults = results.stream()
				.sorted(Comparator.comparingDouble(HeuristicResult::getScore).reversed())
				.collect(Collectors.toList());

		HeuristicUtils.saveHeuristicStatistics(sortedResults, Paths.get(heuristicOutput));
	}

	public static class Descriptor extends TaskDescriptor<ApplyHeuristicFESearchTask> {

		public Descriptor() {
			super(ApplyHeuristicFESearchTask.class);
		}

		/**
		 * Narrows the return type so chained calls keep access to the Descriptor setters.
		 */
		@Override
		public Descriptor parameter(String name, Object value) {
			return (Descriptor) super.parameter(name, value);
		}

		public Descriptor configFilePath(String configPath) {
			return parameter(PARAM_CONFIG_FILE_PATH, configPath);
		}

		public Descriptor heuristicInputPath(String heuristicInputDataPath) {
			return parameter(PARAM_HEURISTIC_INPUT_DATA_PATH, heuristicInputDataPath);
		}

		public Descriptor bestIdsOutputPath(String bestIdsOutputPath) {
			return parameter(PARAM_BEST_IDS_OUTPUT_PATH, bestIdsOutputPath);
		}

		public Descriptor componentCountLimit(int componentCountLimit) {
			return parameter(PARAM_COMPONENT_COUNT_LIMIT, componentCountLimit);
		}

		public Descriptor scoreThreshold(double precisionThreshold) {
			return parameter(PARAM_SCORE_THRESHOLD, precisionThreshold);
		}

		public Descriptor heuristicOutputPath(String heuristicOutputPath) {
			return parameter(PARAM_HEURISTIC_OUTPUT_PATH, heuristicOutputPath);
		}

		public Descriptor filteredFeaturesFile(String filteredFeaturesFile) {
			return parameter(PARAM_FILTERED_FEATURES_FILE, filteredFeaturesFile);
		}
		
		/**
		 * Stores the class name under "hyperModelClass". BaseFeatureSearchTask reads that key and
		 * instantiates the class by reflection to find the required extractors.
		 */
		public Descriptor modelClass(Class<? extends Hypermodel> modelClass) {
			return parameter("hyperModelClass", modelClass.getName());
		}
	}
}
