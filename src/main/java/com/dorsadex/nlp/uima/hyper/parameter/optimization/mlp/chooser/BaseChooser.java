package com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp.chooser;

import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.hpo.model.Variable;
import com.dorsadex.nlp.uima.api.mlp.IMlpClassifier;
import com.dorsadex.nlp.uima.util.random.RandomSeed;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses pass their own type as T so the fluent setters return the concrete chooser.
 */
public abstract class BaseChooser<T extends IChooser> implements IChooser {

  public static final int DEFAULT_NUMBER_OF_RANDOM_PARAMETER_SETS = 10000;
  public static final int DEFAULT_MIN_NUM_OF_RANDOM_CANDIDATES = 10;
  private static final Logger logger = LoggerFactory.getLogger(BaseChooser.class);

  /**
   * Each chooser owns one Random seeded from RandomSeed, and all of its subclass searches draw
   * from it.
   */
  protected final Random random = new Random(RandomSeed.get());

  private final Set<String> experimentHistory = new HashSet<>();
  private int numOfRandomParamSets;

  protected BaseChooser() {
    this.numOfRandomParamSets = DEFAULT_NUMBER_OF_RANDOM_PARAMETER_SETS;
  }

  @Override
  public Set<Parameters> initial(final List<Variable> variables, final int numOfInitialPoints) {
    return ChooserUtils.generatePremutialParametersSet(variables, numOfInitialPoints);
  }

  /**
   * Generate specified number of parameter sets
   *
   * @param classifier - MLP classifier
   * @param variables - list of variables
   * @param n - number of experiments to generate
   * @return next x-iterator to test
   */
  @Override
  public Set<Parameters> next(final IMlpClassifier classifier, final List<Variable> variables, final int n) throws Exception {
    // Generate parameter sets randomly
    final Set<Parameters> parametersSet = ChooserUtils.generateRandomParametersSet(variables, numOfRandomParamSets);

    // Run classifier for each parameter set, keep N-best parameter sets.
    final Set<Parameters> bestSet = parametersSet.stream().parallel()
        .peek(p -> {
          // peek runs in a parallel stream, so the classifier is called from several threads at
          // once.
          try {
            // A failed classify leaves the set with the score it already had, and it still takes
            // part in sorting.
            p.setScore(classifier.classify(p));
          } catch (final Exception ignore) {
            // just ignore bad parameter yet
          }
        })
        .sorted()
        .limit( Math.max(n, DEFAULT_MIN_NUM_OF_RANDOM_CANDIDATES) )
        .collect(Collectors.toCollection(TreeSet::new));

    // TreeSet drops points that compare equal, so a point reached by several searches appears
    // once.
    final Set<Parameters> all = new TreeSet<>();

    // Run search & find best of search
    logger.info("Choose for top {} parameters", bestSet.size());
    // At least DEFAULT_MIN_NUM_OF_RANDOM_CANDIDATES starts are searched, so with n=3 choose still
    // runs from 10 starts.
    for (final Parameters p: bestSet) {
      all.addAll( choose(p, classifier) );
    }

    // select only N-first points that are not yet tested
    return all.stream().filter(p -> !experimentHistory.contains(p.getKey())).limit(n)
        .collect(Collectors.toCollection(TreeSet::new));
  }

  @Override
  public void addToHistory(final Set<Parameters> experiments) {
    // History is keyed by getKey, so next filters points by key, not by score or object identity.
    experimentHistory.addAll(experiments.stream().map(Parameters::getKey).collect(Collectors.toSet()));
  }

  /**
   *
   * @param p - candidate
   * @param classifier - classifier to train
   * @return parameter value with maximum metric
   */
  protected abstract Set<Parameters> choose(final Parameters p, IMlpClassifier classifier) throws Exception;

  public T setNumOfRandomParamSets(final int numOfRandomParamSets) {
    this.numOfRandomParamSets = numOfRandomParamSets;
    // This unchecked cast holds only when T is the concrete subclass.
    return (T) this;
  }
}
