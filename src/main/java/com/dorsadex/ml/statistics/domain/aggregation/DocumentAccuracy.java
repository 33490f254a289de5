/*
 * Maps a document_accuracy row that holds an integer docAc value and a nullable Double seq for one
 * Execution, linked through exec_id.
 */
package com.dorsadex.ml.statistics.domain.aggregation;

import com.dorsadex.ml.statistics.domain.Execution;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

@Entity(name = "document_accuracy")
public class DocumentAccuracy implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "doc_ac")
    private int docAc;
    @Column(name = "seq")
    private Double seq;
    /**
     * The field is named execId but holds the whole Execution entity, not its key.
     */
    @JoinColumn(name = "exec_id")
    @OneToOne
    private Execution execId;

}
