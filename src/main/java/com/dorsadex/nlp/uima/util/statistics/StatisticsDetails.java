/*
 * Immutable aggregate built through Builder. of makes one sample, and combine returns a new
 * instance that merges two aggregates field by field, leaving both inputs untouched.
 */
package com.dorsadex.nlp.uima.util.statistics;

/**
 * Sum, minimum, maximum and count of the execution times (ms) of one method of a component.
 */
public class StatisticsDetails {

    private final long sum;
    private final long min;
    private final long max;
    private final long count;

    private StatisticsDetails(Builder builder) {
        this.sum = builder.sum;
        this.min = builder.min;
        this.max = builder.max;
        this.count = builder.count;
    }

    public static StatisticsDetails of(long execTime) {
        // One sample: sum, min and max all equal execTime, and count is 1.
        return new Builder().sum(execTime).min(execTime).max(execTime).count(1).build();
    }

    public StatisticsDetails combine(StatisticsDetails other) {
        // Example: sum 10, min 4, max 6, count 2 combined with of(7) gives sum 17, min 4, max 7,
        // count 3.
        return new Builder()
                .sum(sum + other.sum)
                .min(Math.min(min, other.min))
                .max(Math.max(max, other.max))
                .count(count + other.count)
                .build();
    }

    public long getSum() {
        return sum;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    public long getCount() {
        return count;
    }

    public double getAverage() {
        // Guards against division by zero for a count of 0, which only a Builder can produce.
        // Example: sum 17 over count 3 gives about 5.67.
        return count == 0 ? 0 : (double) sum / count;
    }

    /**
     * Fields left unset stay 0, so build() with no setter calls yields an all-zero aggregate.
     */
    public static class Builder {
        private long sum;
        private long min;
        private long max;
        private long count;

        public Builder sum(long sum) {
            this.sum = sum;
            return this;
        }

        public Builder min(long min) {
            this.min = min;
            return this;
        }

        public Builder max(long max) {
            this.max = max;
            return this;
        }

        public Builder count(long count) {
            this.count = count;
            return this;
        }

        public StatisticsDetails build() {
            return new StatisticsDetails(this);
        }
    }
}
