/*
 * Maps a roc_data row for a Run that holds an average probability, a model set, and counts of true
 * positives, model items, gold items and the model total, plus previous and maximum precision
 * values. The indexes on model_set, avg_prob and run_id serve lookups filtered or sorted by those
 * columns.
 */
package com.dorsadex.ml.statistics.domain.aggregation;

import com.dorsadex.ml.statistics.domain.Run;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity(name = "roc_data")
@Table(indexes = {@Index(name = "roc_data_model_set_idx", columnList = "model_set"),
        @Index(name = "roc_data_avg_prob_idx", columnList = "avg_prob"),
        @Index(name = "roc_data_run_id_idx", columnList = "run_id")})
public class ROCData implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @JoinColumn(name = "run_id")
    @OneToOne
    private Run run;
    // The avgProb, previousPrecision and maxPrecision Doubles may be null, while the int counts
    // default to 0 on a new instance.
    @Column(name = "avg_prob")
    private Double avgProb;
    // The model set string is declared with a length of 1000 characters.
    @Column(name = "model_set", length = 1000)
    private String modelSet;
    @Column(name = "tp")
    private int truePositive;
    @Column(name = "model")
    private int model;
    @Column(name = "gold")
    private int gold;
    @Column(name = "model_total")
    private int modelTotal;
    @Column(name = "previous_precision")
    private Double previousPrecision;
    @Column(name = "max_precision")
    private Double maxPrecision;

}
