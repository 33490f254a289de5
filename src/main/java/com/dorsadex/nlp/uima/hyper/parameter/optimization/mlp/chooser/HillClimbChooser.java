/*
 * Hill-climbs from one starting point. Each round probes every variable separately, then moves
 * only the variables whose probe raised the score by at least the impact threshold. The moved
 * candidate is scored and added to the returned TreeSet, and the walk continues from it even when
 * its score dropped. Each round costs one classifier call per variable plus one for the candidate.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp.chooser;

import com.google.common.collect.Iterables;
import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.mlp.IMlpClassifier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Hill climb / Adaptive Pattern Search, sort-of Steepest Ascent, tries down hill for a certain number of
 * iterations
 *
 */
public class HillClimbChooser extends BaseChooser<HillClimbChooser> {

  public static final int DEFAULT_NUMBER_OF_HILL_CLIMB_ITERATION = 50;
  public static final int DEFAULT_NUMBER_OF_IMPACT_FEATURES = 1;

  private int numOfHillClimbIter = DEFAULT_NUMBER_OF_HILL_CLIMB_ITERATION;
  private int numOfImpactFeatures = DEFAULT_NUMBER_OF_IMPACT_FEATURES;

  @Override
  protected Set<Parameters> choose(final Parameters input, final IMlpClassifier classifier) throws Exception {
    final Set<Parameters> results = new TreeSet<>();

    Parameters p = input;
    double origScore = classifier.classify(p);
    p.setScore(origScore);
    results.add(p);
    final Integer numOfFeatures = p.getSize();

    for (int iter = 0; iter < numOfHillClimbIter; iter++) {
      // measure impact of each parameter
      final List<Double> impacts = computeImpacts(classifier, p, p.getScore());

      // find most impactful features
      final Double minChange = Iterables.getLast(impacts.stream().sorted(Comparator.reverseOrder())
          .limit(numOfImpactFeatures).collect(Collectors.toList()), 0d);

      // minChange is the numOfImpactFeatures-th largest impact, or 0 when there are none. With
      // impacts [0.02, -0.01, 0.05] and one impact feature it is 0.05, so only variable 2 moves;
      // with two it is 0.02, so variables 0 and 2 move. A variable with a zero or negative impact
      // never moves.
      Parameters candidate = Parameters.create(p, p.getScore());
      // change most impactful parameters
      for (int i = 0; i < numOfFeatures; i++) {
        // would like a positive impact is above threshold
        if (impacts.get(i) > 0 && impacts.get(i) >= minChange) {
          // need to   change direction     here
          candidate.get(i).next();
        }
      }

      double score = classifier.classify(candidate);
      candidate.setScore(score);
      results.add(candidate);

      p = candidate;
    }

    return results;
  }

  /**
   * The impact of variable i is the score of p.diddle(i) minus origScore, so a positive impact
   * means that single change scored higher.
   */
  private static List<Double> computeImpacts(final IMlpClassifier classifier, final Parameters p,
      final Double origScore) throws Exception {
    final List<Double> impacts = new ArrayList<>();
    for (int i = 0; i < p.getSize(); i++) {
      double newScore = classifier.classify(p.diddle(i));
      impacts.add(newScore - origScore);
    }
    return impacts;
  }

  public HillClimbChooser setNumOfHillClimbIter(final int numOfHillClimbIter) {
    this.numOfHillClimbIter = numOfHillClimbIter;
    return this;
  }

  public HillClimbChooser setNumOfImpactFeatures(final int numOfImpactFeatures) {
    this.numOfImpactFeatures = numOfImpactFeatures;
    return this;
  }
}
