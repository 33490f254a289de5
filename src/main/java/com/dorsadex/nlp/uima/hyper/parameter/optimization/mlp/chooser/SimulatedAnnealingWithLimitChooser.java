/*
 * Simulated annealing whose neighbors are held to the limit. After diddling one random variable,
 * it checks the neighbor's getRank(). If the rank exceeds limit, rank minus limit randomly picked
 * values that are not at their minimum are set back to their minimum.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp.chooser;

import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.hpo.model.Value;

import java.util.List;
import java.util.stream.Collectors;

public class SimulatedAnnealingWithLimitChooser extends SimulatedAnnealingAChooser<SimulatedAnnealingWithLimitChooser> {

  // limit of increased/mutated parameters
  private final int limit;

  public SimulatedAnnealingWithLimitChooser(final int limit) {
    this.limit = limit;
  }

  @Override
  protected Parameters getNeighbor(final Parameters input) {
    int rnd = random.nextInt(input.getSize());
    final Parameters neighbor = input.diddle(rnd);
    int rank = neighbor.getRank();

    if (rank > limit) {
      final List<Value> values = nonMinValues(neighbor);
      final int nNonMin = rank - limit;

      resetToMin(values, nNonMin);
    }

    return neighbor;
  }

  // resets randomly picked values to their variable's minimum
  private void resetToMin(final List<Value> values, final int count) {
    // Indices are drawn with repetition, so one value can be picked twice and fewer than count
    // values may change.
    random.ints(count, 0, values.size()).forEach(p -> {
      final Value v = values.get(p);
      v.setValue(v.getVariable().getMin());
    });
  }

  private static List<Value> nonMinValues(final Parameters p) {
    return p.getValues().stream().filter(v -> !v.getValue().equals(v.getVariable().getMin())).collect(Collectors.toList());
  }

}
