/*
 * Persists one sentence of a document as a JPA entity, keeping its token count and probability and
 * linking it many-to-one to the document. The index on document_id serves queries that fetch all
 * sequences of one document.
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
 * One sentence (sequence of tokens) of a document, with the model's probability for it.
 */
@Entity(name = "sequence")
@Table(indexes = @Index(name = "sequence_document_id_idx", columnList = "document_id"))
public class Sequence {

    /**
     * Ids come from a generator table and stay null until the sequence is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    /**
     * Many sequences point to one document, and the join column allows null.
     */
    @JoinColumn(name = "document_id")
    @ManyToOne
    private Document document;

    /**
     * Boxed types let the token count and the probability stay null until they are set.
     */
    @Column(name = "token_count")
    private Long tokenCount;

    @Column(name = "probability")
    private Double probability;

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(final Document document) {
        this.document = document;
    }

    public Long getTokenCount() {
        return tokenCount;
    }

    public void setTokenCount(final Long tokenCount) {
        this.tokenCount = tokenCount;
    }

    public Double getProbability() {
        return probability;
    }

    public void setProbability(final Double probability) {
        this.probability = probability;
    }
}
