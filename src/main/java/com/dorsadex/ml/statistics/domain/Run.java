/*
 * Persists one run as a JPA entity linked many-to-one to its execution through the execution_id
 * column, so many runs can share one execution.
 */
package com.dorsadex.ml.statistics.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * One sub-folder of an execution's result folder.
 */
@Entity(name = "run")
public class Run implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    @Column(name = "name")
    private String name;

    /**
     * Owning side of the link: the execution_id column is written from this field. The join column
     * is not marked non-nullable, so a run may be stored without an execution.
     */
    @JoinColumn(name = "execution_id")
    @ManyToOne
    private Execution execution;

    /**
     * No-argument constructor that JPA uses when it builds runs from rows.
     */
    public Run() {
    }

    public Run(final String name, final Execution execution) {
        this.name = name;
        this.execution = execution;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Execution getExecution() {
        return execution;
    }

    public void setExecution(final Execution execution) {
        this.execution = execution;
    }

    @Override
    public String toString() {
        // Leaves out the execution, so printing a run never touches the linked entity.
        return "Run{id=" + id + ", name='" + name + "'}";
    }
}
