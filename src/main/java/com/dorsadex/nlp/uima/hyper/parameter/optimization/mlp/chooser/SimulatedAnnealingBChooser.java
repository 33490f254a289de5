/*
 * Simulated annealing with a fixed 20000 steps and a temperature falling linearly from
 * maxTemperature toward zero. Unlike SimulatedAnnealingAChooser, it re-scores the input itself. It
 * also queues every accepted move, not only new bests, so the result holds the last
 * maxNumOfCandidates accepted states.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp.chooser;

import com.google.common.collect.EvictingQueue;
import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.mlp.IMlpClassifier;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * A simple Simulated Annealing implementation but with observed history
 *
 */
public class SimulatedAnnealingBChooser extends BaseChooser<SimulatedAnnealingBChooser> {

  public static final double DEFAULT_MAX_TEMPERATURE = 0.1;
  public static final int DEFAULT_NUM_OF_CANDIDATES = 10;

  protected double maxTemperature;
  protected int maxNumOfCandidates = DEFAULT_NUM_OF_CANDIDATES;

  public SimulatedAnnealingBChooser() {
    this.maxTemperature = DEFAULT_MAX_TEMPERATURE;
  }

  @Override
  protected Set<Parameters> choose(final Parameters input, final IMlpClassifier classifier) throws Exception {
    Integer nSteps = 20000;
    Double startTemperature = maxTemperature;
    Double endTemperature = 0.d;

    Parameters initialState;
    initialState = input;
    double initialScore = classifier.classify(input);
    initialState.setScore(initialScore);

    final Integer size = initialState.getSize();

    Parameters current = initialState;
    // This queue is bounded: past maxNumOfCandidates entries, the oldest accepted state is
    // evicted.
    EvictingQueue<Parameters> SingleGeneration = EvictingQueue.create(maxNumOfCandidates);
    SingleGeneration.add(current);

    // temperature falls linearly from the start temperature towards the end temperature
    for (int step = 0; step < nSteps; step++) {
      // With the default 0.1, step 0 gives 0.1, step 10000 gives 0.05, and the last step gives
      // 0.1/20000 = 0.000005, so the divisor below never reaches zero.
      double temp = (startTemperature - endTemperature) * (nSteps - step) / nSteps + endTemperature;
      // The neighbor differs from current in one uniformly chosen variable.
      Parameters p = current.diddle(random.nextInt(size));

      double newScore = classifier.classify(p);
      p.setScore(newScore);

      // Strictly better moves are always taken and queued; accepted non-improving moves are
      // queued too.
      if (newScore > current.getScore()) {
        current = p;
        SingleGeneration.add(current);
      } else {
        // Equal scores give exp(0) = 1 and are always accepted, while a drop of 0.01 at
        // temperature 0.05 gives exp(-0.2) ≈ 0.82.
        double prob = Math.exp((p.getScore() - current.getScore()) / temp);
        double acceptanceRandomChance = random.nextDouble();
        if (prob > acceptanceRandomChance) {
          // accept a possible worse than best option
          current = p;
          SingleGeneration.add(current);
        }
      }
    }

    return SingleGeneration.stream().collect(Collectors.toSet());
  }

  public SimulatedAnnealingBChooser setMaxTemperature(final double maxTemperature) {
    this.maxTemperature = maxTemperature;
    return this;
  }

  public SimulatedAnnealingBChooser setMaxNumOfCandidates(final int numOfCandidates) {
    this.maxNumOfCandidates = numOfCandidates;
    return this;
  }

}
