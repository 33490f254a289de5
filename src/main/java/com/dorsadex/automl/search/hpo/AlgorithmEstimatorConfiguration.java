/*
 * Carries the three inputs that AlgorithmParamEstimator copies in its constructor. These are the
 * algorithm parameter strings and the trained model folder. The third is a text file whose lines
 * are the paths of the test feature files.
 */
package com.dorsadex.automl.search.hpo;

import java.nio.file.Path;
import java.util.List;

public class AlgorithmEstimatorConfiguration {

	private List<String> algorithmParameters;
	private Path trainModelFolder;
	private Path testFeaturesFile;

	public AlgorithmEstimatorConfiguration(List<String> algorithmParameters, Path trainModelFolder,
										   Path testFeaturesFile) {
		this.algorithmParameters = algorithmParameters;
		this.trainModelFolder = trainModelFolder;
		this.testFeaturesFile = testFeaturesFile;
	}

	public List<String> getAlgorithmParameters() {
		return algorithmParameters;
	}

	public Path getTrainModelFolder() {
		return trainModelFolder;
	}

	public Path getTestFeaturesFile() {
		return testFeaturesFile;
	}
}
