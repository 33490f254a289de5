/*
 * Maps one row of the document table: a document identified by a UUID and tied to both a run and
 * an execution, with an optional token count and score. The convenience constructors copy the
 * execution from the run, so both links agree at creation, while the setters can change them
 * separately later. The table allows each UUID once per execution and run pair, and it indexes
 * both foreign keys for per-run and per-execution lookups.
 */
package com.dorsadex.ml.statistics.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * This class is the main class for the document.
 * List of available document methods:
 * <ol>
 * <li> Getters and Setters methods for all fields.</li>
 * </ol>
 *
 */
@Entity(name = "document")
@Table(
        uniqueConstraints = @UniqueConstraint(columnNames = {"document_uuid", "execution_id", "run_id"}),
        indexes = {
                @Index(name = "document_execution_id_idx", columnList = "execution_id"),
                @Index(name = "document_run_id_idx", columnList = "run_id")
        }
)
public class Document implements Serializable {

    // Ids come from a JPA generator table rather than an identity column, so the id stays null
    // until the entity is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    @Column(name = "document_uuid")
    private String documentUuid;

    @Column(name = "token_count")
    private Long tokenCount;

    // Boxed and left unset by both constructors, so it stays null until setScore is called.
    @Column(name = "score")
    private Double score;

    @JoinColumn(name = "run_id")
    @ManyToOne
    private Run run;

    // Stores the run's execution directly, so documents can be queried by execution (as
    // findAllByExecution does) without going through run.
    @JoinColumn(name = "execution_id")
    @ManyToOne
    private Execution execution;

    public Document() {
    }

    // Takes the execution from the run, so a null run throws NullPointerException. Token count and
    // score stay null.
    public Document(final Run run, final String documentUuid) {
        this.run = run;
        this.execution = run.getExecution();
        this.documentUuid = documentUuid;
    }

    // Same as the two-argument constructor, but also records the token count, which may itself be
    // null.
    public Document(final Run run, final String documentUuid, final Long tokenCount) {
        this.run = run;
        this.execution = run.getExecution();
        this.documentUuid = documentUuid;
        this.tokenCount = tokenCount;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getDocumentUuid() {
        return documentUuid;
    }

    public void setDocumentUuid(final String documentUuid) {
        this.documentUuid = documentUuid;
    }

    public Long getTokenCount() {
        return tokenCount;
    }

    public Double getScore() {
        return score;
    }

    public void setScore(final Double score) {
        this.score = score;
    }

    public void setTokenCount(final Long tokenCount) {
        this.tokenCount = tokenCount;
    }

    public Run getRun() {
        return run;
    }

    public void setRun(final Run run) {
        this.run = run;
    }

    public Execution getExecution() {
        return execution;
    }

    public void setExecution(final Execution execution) {
        this.execution = execution;
    }

    // Run and execution are appended through their own toString, so the output nests the execution
    // text twice: once inside the run and once directly.
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Document{");
        sb.append("id=").append(id);
        sb.append(", documentUuid='").append(documentUuid).append('\'');
        sb.append(", tokenCount=").append(tokenCount);
        sb.append(", score=").append(score);
        sb.append(", run=").append(run);
        sb.append(", execution=").append(execution);
        sb.append('}');
        return sb.toString();
    }
}
