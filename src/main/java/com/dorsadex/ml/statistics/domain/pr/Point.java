/*
 * Persists one row of figures for an Execution: precision, recall, accuracy, rate and the tp, fp,
 * fn and tn counts. It also carries two flags that mark whether the row is picked for PR and for
 * the automation rate. Threshold rows refer to a point through their own join. The setters return
 * the instance, and every column is non-nullable, so all wrapper fields and the execution must be
 * set before saving.
 */
package com.dorsadex.ml.statistics.domain.pr;

import com.google.common.base.MoreObjects;
import com.dorsadex.ml.statistics.domain.Execution;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "point")
public class Point {

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    @Column(name = "precision", nullable = false)
    private Double precision;

    @Column(name = "recall", nullable = false)
    private Double recall;

    @Column(name = "accuracy", nullable = false)
    private Double accuracy;

    /**
     * Rate and accuracy are stored as given. Nothing in this class derives them from the counts.
     */
    @Column(name = "rate", nullable = false)
    private Double rate;

    @Column(name = "tp", nullable = false)
    private Integer tp;

    @Column(name = "fp", nullable = false)
    private Integer fp;

    @Column(name = "fn", nullable = false)
    private Integer fn;

    @Column(name = "tn", nullable = false)
    private Integer tn;

    /**
     * Primitive booleans default to false, so a new point is left out of both selections until a
     * setter turns them on. Unlike the Double and Integer fields, these flags can never be null.
     */
    @Column(name = "for_pr", nullable = false)
    private boolean selectedForPR;

    @Column(name = "for_rate", nullable = false)
    private boolean selectedForAutomationRate;

    @JoinColumn(name = "execution_id", nullable = false)
    @ManyToOne
    private Execution execution;

    public Long getId() {
        return id;
    }

    public Point setId(Long id) {
        this.id = id;
        return this;
    }

    public Double getPrecision() {
        return precision;
    }

    public Point setPrecision(Double precision) {
        this.precision = precision;
        return this;
    }

    public Double getRecall() {
        return recall;
    }

    public Point setRecall(Double recall) {
        this.recall = recall;
        return this;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public Point setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
        return this;
    }

    public Double getRate() {
        return rate;
    }

    public Point setRate(Double rate) {
        this.rate = rate;
        return this;
    }

    public Integer getTp() {
        return tp;
    }

    public Point setTp(Integer tp) {
        this.tp = tp;
        return this;
    }

    public Integer getFp() {
        return fp;
    }

    public Point setFp(Integer fp) {
        this.fp = fp;
        return this;
    }

    public Integer getFn() {
        return fn;
    }

    public Point setFn(Integer fn) {
        this.fn = fn;
        return this;
    }

    public Integer getTn() {
        return tn;
    }

    public Point setTn(Integer tn) {
        this.tn = tn;
        return this;
    }

    public boolean isSelectedForPR() {
        return selectedForPR;
    }

    public Point setSelectedForPR(boolean selectedForPR) {
        this.selectedForPR = selectedForPR;
        return this;
    }

    public boolean isSelectedForAutomationRate() {
        return selectedForAutomationRate;
    }

    public Point setSelectedForAutomationRate(boolean selectedForAutomationRate) {
        this.selectedForAutomationRate = selectedForAutomationRate;
        return this;
    }

    public Execution getExecution() {
        return execution;
    }

    public Point setExecution(Execution execution) {
        this.execution = execution;
        return this;
    }

    /**
     * Prints only precision and recall, so two points with the same pair look identical in logs
     * even when their counts or flags differ.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("P", precision)
                .add("R", recall)
                .toString();
    }
}
