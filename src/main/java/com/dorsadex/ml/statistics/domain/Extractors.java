/*
 * Maps a row of the extractors table holding a JSON text linked to one execution, indexed by
 * execution id for per-execution lookups. JPA needs a no-argument constructor, which is protected
 * here, so callers elsewhere build instances from an execution and a JSON string.
 */
package com.dorsadex.ml.statistics.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This class is the main class for the extractors json.
 * List of available extractors methods:
 * <ol>
 * <li>Getters and Setters methods for all fields.</li>
 * </ol>
 *
 */
@Entity(name = "extractors")
@Table(
        indexes = {
                @Index(name = "extractors_execution_id", columnList = "execution_id")
        }
)
public class Extractors {

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    // Many rows may point to the same execution; nothing here limits an execution to one
    // extractors entry.
    @JoinColumn(name = "execution_id")
    @ManyToOne
    private Execution execution;

    // Kept as a plain string; nothing in this class parses or checks that it is valid JSON.
    @Column(name = "json")
    private String json;

    protected Extractors() {
    }

    public Extractors(final Execution execution, final String json) {
        this.execution = execution;
        this.json = json;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Execution getExecution() {
        return execution;
    }

    public void setExecution(final Execution execution) {
        this.execution = execution;
    }

    public String getJson() {
        return json;
    }

    public void setJson(final String json) {
        this.json = json;
    }
}
