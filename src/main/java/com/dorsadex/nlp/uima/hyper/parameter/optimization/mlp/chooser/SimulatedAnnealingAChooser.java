/*
 * Runs simulated annealing from one starting point. Each iteration scores a neighbor from
 * getNeighbor and accepts it with acceptanceProbability at the current temperature. The point is
 * recorded whenever it beats the best score so far. The input is not scored here; the score
 * already set on it is the baseline. The temperature decays geometrically down to a floor, and the
 * setters return this cast to T so subclasses can chain them.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp.chooser;

import com.google.common.collect.EvictingQueue;
import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.mlp.IMlpClassifier;

import java.util.Set;
import java.util.stream.Collectors;

public class SimulatedAnnealingAChooser<T extends SimulatedAnnealingAChooser> extends BaseChooser<T> {

  public static final double DEFAULT_MAX_TEMP = 0.1;
  public static final double DEFAULT_COOLING_RATE = 0.003;
  public static final int DEFAULT_MAX_ITERATIONS = 20000;
  public static final int DEFAULT_NUM_OF_CANDIDATES = 10;

  private double coolingRate;
  private double maxTemperature;
  private double minTemperature;
  private long maxIterations = DEFAULT_MAX_ITERATIONS;
  protected int maxNumOfCandidates = DEFAULT_NUM_OF_CANDIDATES;

  public SimulatedAnnealingAChooser() {
    this.maxTemperature = DEFAULT_MAX_TEMP;
    this.coolingRate = DEFAULT_COOLING_RATE;
    // The floor is set once here from the default maximum, and a later setMaxTemperature leaves it
    // unchanged. With the defaults, 0.1 × 0.997^n reaches 0.001 after about 1533 iterations, and
    // all later iterations run at that floor.
    this.minTemperature = maxTemperature / 100d;
  }

  @Override
  protected Set<Parameters> choose(final Parameters input, final IMlpClassifier classifier) throws Exception {
    double t = maxTemperature;

    Parameters parameters = input;
    Parameters candidate = input;

    // Holds at most maxNumOfCandidates entries; adding more evicts the oldest, so only the latest
    // best-so-far points remain.
    EvictingQueue<Parameters> SingleGeneration = EvictingQueue.create(maxNumOfCandidates);
    SingleGeneration.add(candidate);

    for (int i = 0; i < maxIterations; i++) {
      // keep track of previous candidate's score
      double candidateScore = candidate.getScore();
      candidate.setScore(candidateScore);

      // get next candidate, diddle one random variable.
      Parameters neighbor = getNeighbor(candidate);
      double neighborVal = classifier.classify(neighbor);
      neighbor.setScore(neighborVal);

      // compare our current candidate against its neighbor and decide if we should accept it:
      double ap = acceptanceProbability(-candidateScore, -neighborVal, t);
      if (ap > random.nextDouble()) {
        // replace current candidate:
        candidate = neighbor;
      }

      if (candidate.getScore() > parameters.getScore()) {
        // if the candidate is better than the best then keep it
        parameters = candidate;
        SingleGeneration.add(parameters);
      }

      t = Math.max(t * (1-coolingRate), minTemperature);
    }
    return SingleGeneration.stream().collect(Collectors.toSet());
  }

  protected Parameters getNeighbor(final Parameters input) {
    int rnd = random.nextInt(input.getSize());
    return input.diddle(rnd);
  }

  /**
   * Callers pass negated scores, so a higher score means a lower energy. A strictly better
   * neighbor gets 1, and an equal one gets exp(0) = 1. A drop from 0.80 to 0.78 gives exp(-0.2) ≈
   * 0.82 at temperature 0.1, but exp(-20) at 0.001.
   */
  public static double acceptanceProbability(final double energy, final double newEnergy, final double temperature) {
    if (newEnergy < energy) {
      return 1d;
    }
    return Math.exp( (energy - newEnergy) / temperature);
  }

  public T setCoolingRate(final double coolingRate) {
    this.coolingRate = coolingRate;
    return (T) this;
  }

  public T setMaxTemperature(final double maxTemperature) {
    this.maxTemperature = maxTemperature;
    return (T) this;
  }

  public T setMinTemperature(final double minTemperature) {
    this.minTemperature = minTemperature;
    return (T) this;
  }

  public T setMaxIterations(final long maxIterations) {
    this.maxIterations = maxIterations;
    return (T) this;
  }

  public T setMaxNumOfCandidates(final int numOfCandidates) {
    this.maxNumOfCandidates = numOfCandidates;
    return (T) this;
  }

}
