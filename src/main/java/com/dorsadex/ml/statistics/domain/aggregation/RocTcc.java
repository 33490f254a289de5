/*
 * Maps a roc_tcc row for one Execution that stores a model score, tp, fp and fn counts, and
 * document precision and recall. It is the only entity here not declared Serializable.
 */
package com.dorsadex.ml.statistics.domain.aggregation;

import com.dorsadex.ml.statistics.domain.Execution;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

@Entity(name = "roc_tcc")
public class RocTcc {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "model_score")
    private Double modelScore;
    @Column(name = "tp")
    private int tp;
    @Column(name = "fp")
    private int fp;
    @Column(name = "fn")
    private int fn;
    /**
     * The Java names spell out the abbreviated columns doc_pr and doc_rec, and both hold nullable
     * Doubles.
     */
    @Column(name = "doc_pr")
    private Double documentPrecision;
    @Column(name = "doc_rec")
    private Double documentRecall;
    @JoinColumn(name = "execution_id")
    @OneToOne
    private Execution execution;

}
