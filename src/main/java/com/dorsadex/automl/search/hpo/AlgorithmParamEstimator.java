/*
 * Scores one set of algorithm parameters by training a model, predicting on listed test feature
 * files and feeding the results to an outcome calculator. score drives the whole path: the
 * subclass trains, and the outcome lookup is read from the train folder. Each test file is then
 * read, converted to instances, encoded with the train folder's encoders, and predicted and
 * filtered by the subclass. Predictions and actual outcomes go to the calculator, whose value is
 * returned after cleanUp. Subclasses supply training, prediction and outcome choice.
 */
package com.dorsadex.automl.search.hpo;

import com.dorsadex.automl.util.RetryUtils;
import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeMappingReader;
import com.dorsadex.mlbridge.ml.codec.reader.EncodersReader;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstanceToInstanceConverter;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import de.bwaldvogel.liblinear.FeatureNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.retry.RetryContext;

public abstract class AlgorithmParamEstimator {

	protected Path trainProblemFolder;
	protected List<String> algorithmParams;
	/**
	 * Null until score has called train and read the mapping. Subclasses can use it in
	 * predictOutcomesScores and filterOutcomes, but not in train.
	 */
	protected Map<Integer, String> trainOutcomeNumToStr;
	private Path testFeaturesFolder;
	private UnifiedInstanceToInstanceConverter instanceConverter;
	private AlgorithmHpoOutcomeCalculator calculator;

	public AlgorithmParamEstimator(AlgorithmEstimatorConfiguration algorithmEstimatorConfiguration,
								   AlgorithmHpoOutcomeCalculator calculator) {
		this.trainProblemFolder = algorithmEstimatorConfiguration.getTrainModelFolder();
		this.testFeaturesFolder = algorithmEstimatorConfiguration.getTestFeaturesFile();
		this.algorithmParams = algorithmEstimatorConfiguration.getAlgorithmParameters();
		this.calculator = calculator;
		this.instanceConverter = new UnifiedInstanceToInstanceConverter();
	}

	public double score() throws IOException {
		train();
		trainOutcomeNumToStr = readOutcomeMapping(trainProblemFolder);

		Collection<Path> orderedTestFeatureFiles = readOrderedFeatureFilesPaths();
		orderedTestFeatureFiles.forEach(orderedTestFeatureFile -> {
			List<String> testUnifiedFeatureJsonResults = readUnifiedFeaturesJson(orderedTestFeatureFile);
			// The base name of the file is turned back into the document id, which is attached to
			// every instance built from that file.
			String documentId = FeatureFileUtils.restoreOriginalFileName(FilenameUtils.getBaseName(orderedTestFeatureFile.toString()));
			List<Instance<String>> testInstances =
					convertUnifiedFeaturesJsonToInstance(testUnifiedFeatureJsonResults, documentId);
			List<FeatureNode[]> testFeatureNodes = encodeInstancesToFeatures(testInstances);
			List<Map<String, Double>> predictedOutcomesWithScore = predictOutcomesScores(testFeatureNodes);
			List<String> predictedOutcomes = filterOutcomes(predictedOutcomesWithScore);
			List<String> actualOutcomes = testInstances.stream()
					.map(Instance::getOutcome)
					.collect(Collectors.toList());

			// The calculator accumulates over all files. Each call passes one file's predictions
			// together with the actual outcomes of the same instances, in instance order.
			calculator.add(predictedOutcomes, actualOutcomes);
		});

		double score = calculator.calculate();
		// Reached only when every file was scored without an exception; an earlier exception skips
		// cleanUp.
		cleanUp();
		return score;
	}

	protected abstract void train();

	protected abstract List<Map<String, Double>> predictOutcomesScores(List<FeatureNode[]> featureNodes);

	protected abstract List<String> filterOutcomes(List<Map<String, Double>> outcomesWithScore);

	protected void cleanUp() {

	}

	/**
	 * Resolves the conventional training-data.liblinear file inside the train folder; subclasses
	 * may call or override it.
	 */
	protected File getTrainModelFile(Path trainProblemFolder) {
		return trainProblemFolder.resolve("training-data.liblinear").toFile();
	}

	private Collection<Path> readOrderedFeatureFilesPaths() throws IOException {
		List<Path> featureFiles = readFeatureFiles();
		return orderFeatureFilesPaths(featureFiles);
	}

	private List<FeatureNode[]> encodeInstancesToFeatures(List<Instance<String>> instances) {
		// The encoders file is read again on every call, and score calls this once per test file.
		File trainModelEncodersFile = trainProblemFolder.resolve("encoders.ser").toFile();
		EncodersReader<String, Integer, FeatureNode[]> encodersReader = new EncodersReader<>(trainModelEncodersFile);
		FeaturesEncoder<FeatureNode[]> featuresEncoder = encodersReader.getFeaturesEncoder();
		return instances.stream()
				.map(instance -> featuresEncoder.encodeAll(instance.getFeatures()))
				.collect(Collectors.toList());
	}

	private Map<Integer, String> readOutcomeMapping(Path modelFolder) throws IOException {
		File outcomeLookupFile = modelFolder.resolve("outcome-lookup.txt").toFile();
		return OutcomeMappingReader.generateNumberToClassNameRelation(outcomeLookupFile);
	}

	private List<String> readUnifiedFeaturesJson(Path testFeatureFile) {
		List<String> testUnifiedFeatureJsonResults = new ArrayList<>();
		// Reads the file under the default retry template. Clearing first discards lines from a
		// failed partial attempt, so a retry does not duplicate them. Blank lines are skipped, and
		// errors are wrapped in SdkException so the template sees the attempt as failed.
		RetryUtils.getDefaultRetryTemplate().execute((RetryContext context) -> {
			testUnifiedFeatureJsonResults.clear();
			try (BufferedReader reader = FeatureFileUtils.createReader(testFeatureFile)) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (StringUtils.isNotBlank(line)) {
						testUnifiedFeatureJsonResults.add(line);
					}
				}
				return true;
			} catch (Exception e) {
				throw new SdkException(e);
			}
		});
		return testUnifiedFeatureJsonResults;
	}

	/**
	 * The configured path is a text file with one feature file path per line, and each line
	 * becomes a Path.
	 */
	private List<Path> readFeatureFiles() throws IOException {
		return Files.readAllLines(testFeaturesFolder).stream()
				.map(line -> Paths.get(line))
				.collect(Collectors.toList());
	}

	/**
	 * Orders files by the String hashCode of their name rather than alphabetically, so the order
	 * does not depend on how the paths were listed. Names with equal hashes keep their listed
	 * order.
	 */
	private Collection<Path> orderFeatureFilesPaths(Collection<Path> files) {
		return files.stream()
				.sorted(Comparator.comparingInt(f -> f.toFile().getName().hashCode()))
				.collect(Collectors.toList());
	}

	/**
	 * Lines the converter returns as empty are dropped, so a file can yield fewer instances than
	 * it has lines.
	 */
	private List<Instance<String>> convertUnifiedFeaturesJsonToInstance(List<String> unifiedFeatureJsonResults,
																		String documentId) {
		return unifiedFeatureJsonResults.stream()
				.map(it -> instanceConverter.convert(it, documentId))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toList());
	}
}
