/*
 * Maps a filter_experiment row holding a model score with doc_rec, doc_cov and doc_pr values,
 * alongside the matching orig_ values, for an Execution.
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
import javax.persistence.ManyToOne;

@Entity(name = "filter_experiment")
public class FilterExperiment implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Every metric is a boxed Double, so a database NULL stays null here rather than becoming 0.0.
     */
    @Column(name = "model_score")
    private Double modelScore;
    @Column(name = "doc_rec")
    private Double docRec;
    @Column(name = "doc_cov")
    private Double docCov;
    @Column(name = "doc_pr")
    private Double docPr;
    /**
     * This link is ManyToOne, unlike the OneToOne links in the other entities here, so several
     * rows can reference the same Execution through exec_id.
     */
    @JoinColumn(name = "exec_id")
    @ManyToOne
    private Execution execId;
    @Column(name = "orig_doc_rec")
    private Double origDocRec;
    @Column(name = "orig_doc_cov")
    private Double origDocCov;
    @Column(name = "orig_doc_pr")
    private Double origDocPr;

}
