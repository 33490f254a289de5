package com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp.chooser;

import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.hpo.model.Variable;
import com.dorsadex.nlp.uima.api.mlp.IMlpClassifier;

import java.util.List;
import java.util.Set;

/**
 * Callers seed with initial, then ask next for up to n new points. They record tested points with
 * addToHistory so that later next calls skip those keys.
 */
public interface IChooser {

  /**
   * Generate initial points for the MLP classifier.
   *
   * @param variables - list of parameters
   * @param numOfInitialPoints - number of the initial points
   * @return next x-iterator to test
   */
  Set<Parameters> initial(final List<Variable> variables, final int numOfInitialPoints);

  /**
   * Generate specified number of parameter sets
   *
   * @param classifier - MLP classifier
   * @param variables - list of variables
   * @param n - number of experiments to generate
   * @return next x-iterator to test
   */
  Set<Parameters> next(final IMlpClassifier classifier, final List<Variable> variables, final int n) throws Exception;

  /**
   * Add all Initial/computed parameters to history
   * @param experiments
   */
  void addToHistory(final Set<Parameters> experiments);
}
