/*
 * Holds one class name with a numeric value for a FieldResult. Several such rows can share one
 * FieldResult through the required many-to-one join.
 */
package com.dorsadex.ml.statistics.domain.pr;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "field_result_score")
public class FieldResultScore {

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    @Column(name = "class_name", nullable = false)
    private String className;

    @Column(name = "value", nullable = false)
    private Double value;

    @JoinColumn(name = "field_result_id", nullable = false)
    @ManyToOne
    private FieldResult fieldResult;

    public FieldResultScore() {
    }

    /**
     * Fills every required column in one call, leaving only the generated id unset.
     */
    public FieldResultScore(String className, Double value, FieldResult fieldResult) {
        this.className = className;
        this.value = value;
        this.fieldResult = fieldResult;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Only this setter returns the instance. setId, setValue and setFieldResult return void, so a
     * chain must end before any of them.
     */
    public FieldResultScore setClassName(String className) {
        this.className = className;
        return this;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public FieldResult getFieldResult() {
        return fieldResult;
    }

    public void setFieldResult(FieldResult fieldResult) {
        this.fieldResult = fieldResult;
    }
}
