/*
 * Persists one row tied to both a FieldRun and an Execution, holding precision, recall, the four
 * counts tp, fp, fn and tn, and an optional score. Each setter returns the instance, so a row can
 * be filled in one chained expression. Every column except score is non-nullable, and both joins
 * are required, so the row cannot be written until both links and all wrapper fields are set.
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

@Entity(name = "pr_field_point")
public class FieldPoint {

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    /**
     * Precision and recall are stored exactly as given. Nothing in this class derives them from
     * tp, fp, fn or tn, so whoever fills the row must keep them consistent with the counts.
     */
    @Column(name = "precision", nullable = false)
    private Double precision;

    @Column(name = "recall", nullable = false)
    private Double recall;

    @Column(name = "tp", nullable = false)
    private Integer tp;

    @Column(name = "fp", nullable = false)
    private Integer fp;

    @Column(name = "fn", nullable = false)
    private Integer fn;

    @Column(name = "tn", nullable = false)
    private Integer tn;

    /**
     * Score is the only column here that may be null, so code that reads it must handle a missing
     * value.
     */
    @Column(name = "score")
    private Double score;

    /**
     * Both many-to-one links use JPA's default eager fetch, so loading a point also loads its
     * FieldRun and its Execution.
     */
    @JoinColumn(name = "field_run_id", nullable = false)
    @ManyToOne
    private FieldRun fieldRun;

    @JoinColumn(name = "execution_id", nullable = false)
    @ManyToOne
    private Execution execution;

    public Long getId() {
        return id;
    }

    public FieldPoint setId(Long id) {
        this.id = id;
        return this;
    }

    public Double getPrecision() {
        return precision;
    }

    public FieldPoint setPrecision(Double precision) {
        this.precision = precision;
        return this;
    }

    public Double getRecall() {
        return recall;
    }

    public FieldPoint setRecall(Double recall) {
        this.recall = recall;
        return this;
    }

    public Integer getTp() {
        return tp;
    }

    public FieldPoint setTp(Integer tp) {
        this.tp = tp;
        return this;
    }

    public Integer getFp() {
        return fp;
    }

    public FieldPoint setFp(Integer fp) {
        this.fp = fp;
        return this;
    }

    public Integer getFn() {
        return fn;
    }

    public FieldPoint setFn(Integer fn) {
        this.fn = fn;
        return this;
    }

    public Integer getTn() {
        return tn;
    }

    public FieldPoint setTn(Integer tn) {
        this.tn = tn;
        return this;
    }

    public Double getScore() {
        return score;
    }

    public FieldPoint setScore(Double score) {
        this.score = score;
        return this;
    }

    public FieldRun getFieldRun() {
        return fieldRun;
    }

    public FieldPoint setFieldRun(FieldRun fieldRun) {
        this.fieldRun = fieldRun;
        return this;
    }

    public Execution getExecution() {
        return execution;
    }

    public FieldPoint setExecution(Execution execution) {
        this.execution = execution;
        return this;
    }

    /**
     * Only precision and recall are printed. The counts, the score and the linked entities are
     * left out, so the output never walks into the related objects.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("P", precision)
                .add("R", recall)
                .toString();
    }
}
