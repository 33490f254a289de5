package com.dorsadex.automl.search.hpo;

import java.util.List;

public interface AlgorithmHpoOutcomeCalculator {

	/**
	 * Adds predicted and actual outcomes for a set of test instances to the score calculation.
	 *
	 * @param predictedOutcomes outcomes predicted by the model
	 * @param actualOutcomes    expected outcomes of the test instances
	 */
	void add(List<String> predictedOutcomes, List<String> actualOutcomes);

	/**
	 * Called once, after all add calls. AlgorithmParamEstimator.score returns its result.
	 */
	double calculate();
}
