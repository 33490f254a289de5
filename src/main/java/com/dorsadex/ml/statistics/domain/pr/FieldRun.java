/*
 * Persists one fold run of a field as a JPA entity, with a non-null fold label and a non-null
 * many-to-one link to the field. Many fold runs can point to the same field.
 */
package com.dorsadex.ml.statistics.domain.pr;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * The PR points of one field over one fold, or over all folds ("combined").
 */
@Entity(name = "pr_field_run")
public class FieldRun {

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    /**
     * Kept as text, so one column holds both numbered fold labels and the all-folds label.
     */
    @Column(name = "fold", nullable = false)
    private String fold;

    @JoinColumn(name = "field_id", nullable = false)
    @ManyToOne
    private Field field;

    /**
     * No-argument constructor that JPA uses when it loads fold runs.
     */
    public FieldRun() {
    }

    /**
     * Sets both values that the non-null columns require.
     */
    public FieldRun(String fold, Field field) {
        this.fold = fold;
        this.field = field;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFold() {
        return fold;
    }

    public void setFold(String fold) {
        this.fold = fold;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }
}
