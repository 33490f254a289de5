/*
 * Stores a required score and an optional accuracy against one Field. The setters return the
 * instance, so a row can be built in one chain before it is saved.
 */
package com.dorsadex.ml.statistics.domain.pr;

import com.google.common.base.MoreObjects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "field_accuracy")
public class FieldAccuracy {

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    /**
     * The column is declared non-nullable, but the setter does not check it, so a null score shows
     * up only as an error when the row is written.
     */
    @Column(name = "score", nullable = false)
    private Double score;

    @Column(name = "accuracy")
    private Double accuracy;

    @JoinColumn(name = "field_id", nullable = false)
    @ManyToOne
    private Field field;

    public Long getId() {
        return id;
    }

    public FieldAccuracy setId(Long id) {
        this.id = id;
        return this;
    }

    public Double getScore() {
        return score;
    }

    public FieldAccuracy setScore(Double score) {
        this.score = score;
        return this;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public FieldAccuracy setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
        return this;
    }

    public Field getField() {
        return field;
    }

    public FieldAccuracy setField(Field field) {
        this.field = field;
        return this;
    }

    /**
     * Prints the related field, the score and the accuracy. The id is left out, so an unsaved
     * instance and a saved one with equal values print alike.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("Field", field)
                .add("Score", score)
                .add("Accuracy", accuracy)
                .toString();
    }
}
