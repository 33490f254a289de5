/*
 * Accumulates correct and total counts for one component, either one at a time or by adding
 * another instance's counts. Accuracy is only derived when calculateAccuracy runs, so read it
 * after the last update.
 */
package com.dorsadex.automl.search.finder.statistics;

public class ComponentStatistics<T> {

    private double accuracy;
    private int correct;
    private int total;

    private T component;

    public double getAccuracy() {
        return accuracy;
    }

    public int getCorrect() {
        return correct;
    }

    public int getTotal() {
        return total;
    }

    public T getComponent() {
        return component;
    }

    public ComponentStatistics<T> accuracy(double accuracy) {
        this.accuracy = accuracy;
        return this;
    }

    public ComponentStatistics<T> correct(int correct) {
        this.correct = correct;
        return this;
    }

    public ComponentStatistics<T> total(int total) {
        this.total = total;
        return this;
    }

    public ComponentStatistics<T> component(T component) {
        this.component = component;
        return this;
    }

    public void incrementCorrect() {
        correct++;
    }

    public void incrementTotal() {
        total++;
    }

    /**
     * Only the counters are summed; this instance's accuracy and component are left as they are.
     */
    public void add(ComponentStatistics statistics) {
        correct += statistics.getCorrect();
        total += statistics.getTotal();
    }

    public ComponentStatistics<T> calculateAccuracy() {
        // A zero total yields accuracy 0; 3 correct of 4 gives 0.75.
        accuracy = total != 0 ? (double) correct / total : total;
        return this;
    }

}
