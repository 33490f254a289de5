/*
 * Value object holding aggregated memory, CPU and time usage for a job, set through chained
 * setters that return this and read through plain getters. Equality and hash code cover all three
 * fields.
 */
package com.dorsadex.nlp.uima.workflow.logging.performance;

import com.google.common.base.MoreObjects;

import java.util.Objects;

public class AggregatedJobPerformance {
    private int memoryUsage;
    private double cpuUsage;
    private long timeUsage;

    public AggregatedJobPerformance memoryUsage(int memoryUsage) {
        this.memoryUsage = memoryUsage;
        return this;
    }

    public AggregatedJobPerformance cpuUsage(double cpuUsage) {
        this.cpuUsage = cpuUsage;
        return this;
    }

    public AggregatedJobPerformance timeUsage(long timeUsage) {
        this.timeUsage = timeUsage;
        return this;
    }

    public int getMemoryUsage() {
        return memoryUsage;
    }

    public double getCpuUsage() {
        return cpuUsage;
    }

    public long getTimeUsage() {
        return timeUsage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AggregatedJobPerformance)) return false;
        AggregatedJobPerformance that = (AggregatedJobPerformance) o;
        // Double.compare is used for the CPU value, so two NaN values are equal and 0.0 differs
        // from -0.0, which matches the boxed Double used by hashCode.
        return memoryUsage == that.memoryUsage &&
                Double.compare(that.cpuUsage, cpuUsage) == 0 &&
                timeUsage == that.timeUsage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(memoryUsage, cpuUsage, timeUsage);
    }

    @Override
    public String toString() {
        // Prints, for example, AggregatedJobPerformance{memoryUsage=512, cpuUsage=0.5,
        // timeUsage=1200}.
        return MoreObjects.toStringHelper(this)
                .add("memoryUsage", memoryUsage)
                .add("cpuUsage", cpuUsage)
                .add("timeUsage", timeUsage)
                .toString();
    }
}
