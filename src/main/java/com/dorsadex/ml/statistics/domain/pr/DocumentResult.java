/*
 * Persistent record that ties a document identifier string to one Execution through a many-to-one
 * join, so many rows can point at the same execution. FieldResult rows in this package refer back
 * to it through their own join.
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

@Entity(name = DocumentResult.DOCUMENT_RESULT_TABLE_NAME)
public class DocumentResult {

    public static final String DOCUMENT_RESULT_TABLE_NAME = "document_result";

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    @Column(name = "document_uuid")
    private String documentUuid;

    @JoinColumn(name = "execution_id")
    @ManyToOne
    private Execution execution;

    /**
     * JPA needs this no-argument constructor to build instances when it loads rows. The id stays
     * null until the provider assigns one on persist.
     */
    public DocumentResult() {
    }

    public DocumentResult(String documentUuid, Execution execution) {
        this.documentUuid = documentUuid;
        this.execution = execution;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDocumentUuid() {
        return documentUuid;
    }

    public void setDocumentUuid(String documentUuid) {
        this.documentUuid = documentUuid;
    }

    public Execution getExecution() {
        return execution;
    }

    public void setExecution(Execution execution) {
        this.execution = execution;
    }
}
