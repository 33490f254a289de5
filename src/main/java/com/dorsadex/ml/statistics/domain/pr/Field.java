/*
 * Persists a named field of one execution as a JPA entity. Both name and execution_id are non-null
 * columns, so a field needs both values before it is persisted.
 */
package com.dorsadex.ml.statistics.domain.pr;

import com.dorsadex.ml.statistics.domain.Execution;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A field extracted in an execution; field results, thresholds and PR runs refer to it.
 */
@Entity(name = "field")
public class Field {

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * Many fields can belong to one execution, and this side owns the execution_id column.
     */
    @JoinColumn(name = "execution_id", nullable = false)
    @ManyToOne
    private Execution execution;

    /**
     * No-argument constructor that JPA uses when it loads fields.
     */
    public Field() {
    }

    /**
     * Sets both values that the non-null columns require, leaving only the generated id unset.
     */
    public Field(String name, Execution execution) {
        this.name = name;
        this.execution = execution;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Execution getExecution() {
        return execution;
    }

    public void setExecution(Execution execution) {
        this.execution = execution;
    }
}
