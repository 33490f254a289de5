/*
 * Holds the stopping limits and scoring choice for an optimization run. Builder starts from fixed
 * defaults, lets callers override any of them, and build() copies its fields into a fresh
 * instance. The time limit is normalized to milliseconds on input and converted to the caller's
 * unit on read. The setters do no range checks, and scoreFunction stays null unless it is set.
 */
package com.dorsadex.vds.sdk.api.hpo;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.util.concurrent.TimeUnit;

@Api
@Experimental
public class HpoConfiguration {

  /**
   * The time limit is always stored in milliseconds, whatever unit it was given in.
   */
  private long timeLimit;
  private double targetScore;
  private int maxExperimentsTotal;
  private int maxExperimentsWithSameScore;
  private ScoreFunction scoreFunction;

  /**
   * Fields hold zero or null until Builder.initializeInstance fills them.
   */
  protected HpoConfiguration() {
  }

  public int getMaxExperimentsTotal() {
    return maxExperimentsTotal;
  }

  public int getMaxExperimentsWithSameScore() {
    return maxExperimentsWithSameScore;
  }

  /**
   * TimeUnit.convert truncates. For example, the default 7,200,000 ms reads as 2 in HOURS, and
   * 90,000 ms reads as 1 in MINUTES.
   */
  public long getTimeLimit(TimeUnit timeUnit) {
    return timeUnit.convert(timeLimit, TimeUnit.MILLISECONDS);
  }

  public double getTargetScore() {
    return targetScore;
  }

  public ScoreFunction getScoreFunction() {
    return scoreFunction;
  }

  /**
   * The type parameter B lets each setter return the implementing builder's own type for chaining;
   * Builder binds B to itself.
   */
  protected interface HpoConfigurationBuilder<B> {

    B maxExperimentsTotal(int maxExperimentsTotal);

    B maxExperimentsWithSameScore(int maxExperimentsWithSameScore);

    B timeLimit(long duration, TimeUnit timeUnit);

    B targetScore(double targetScore);

    B scoreFunction(ScoreFunction function);
  }

  public static class Builder implements HpoConfigurationBuilder<Builder> {

    private static final int DEFAULT_MAX_EXPERIMENTS_TOTAL = 10000;
    private static final int DEFAULT_MAX_EXPERIMENTS_WITH_SAME_SCORE = 100;
    /**
     * 7,200,000 milliseconds is two hours.
     */
    private static final long DEFAULT_TIME_LIMIT = 7_200_000L;
    private static final double DEFAULT_TARGET_SCORE = 1.0d;

    private int maxExperimentsTotal = DEFAULT_MAX_EXPERIMENTS_TOTAL;
    private long timeLimit = DEFAULT_TIME_LIMIT;
    private double targetScore = DEFAULT_TARGET_SCORE;
    private int maxExperimentsWithSameScore = DEFAULT_MAX_EXPERIMENTS_WITH_SAME_SCORE;
    private ScoreFunction scoreFunction;

    @Override
    public Builder maxExperimentsTotal(int maxExperimentsTotal) {
      this.maxExperimentsTotal = maxExperimentsTotal;
      return this;
    }

    @Override
    public Builder maxExperimentsWithSameScore(int maxExperimentsWithSameScore) {
      this.maxExperimentsWithSameScore = maxExperimentsWithSameScore;
      return this;
    }

    @Override
    public Builder timeLimit(long duration, TimeUnit timeUnit) {
      // toMillis truncates sub-millisecond amounts, so 999 microseconds becomes 0. Values too
      // large to fit saturate at Long.MAX_VALUE.
      this.timeLimit = timeUnit.toMillis(duration);
      return this;
    }

    @Override
    public Builder targetScore(double targetScore) {
      this.targetScore = targetScore;
      return this;
    }

    @Override
    public Builder scoreFunction(ScoreFunction function) {
      this.scoreFunction = function;
      return this;
    }

    /**
     * Each call yields a new instance from the builder's current values. Later setter calls on the
     * same builder do not change instances already built.
     */
    public HpoConfiguration build() {
      HpoConfiguration instance = new HpoConfiguration();

      initializeInstance(instance);

      return instance;
    }

    private void initializeInstance(HpoConfiguration instance) {
      instance.maxExperimentsTotal = maxExperimentsTotal;
      instance.timeLimit = timeLimit;
      instance.targetScore = targetScore;
      instance.maxExperimentsWithSameScore = maxExperimentsWithSameScore;
      instance.scoreFunction = scoreFunction;
    }
  }


}
