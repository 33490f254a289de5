/*
 * Maps a precision_recall_dashboard row that links both a Run, through run_id, and an Execution,
 * through execution_id, to the execution name and three nullable Double values: recallAvgProb,
 * precisionAvgProb and precisionFilter.
 */
package com.dorsadex.ml.statistics.domain.aggregation;

import com.dorsadex.ml.statistics.domain.Execution;
import com.dorsadex.ml.statistics.domain.Run;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

@Entity(name = "precision_recall_dashboard")
public class PrecisionRecallDashboard implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @JoinColumn(name = "run_id")
    @OneToOne
    private Run run;
    @JoinColumn(name = "execution_id")
    @OneToOne
    private Execution execution;
    @Column(name = "execution_name", length = 1000)
    private String executionName;
    @Column(name = "recall_avg_prob")
    private Double recallAvgProb;
    @Column(name = "precision_avg_prob")
    private Double precisionAvgProb;
    @Column(name = "precision_filter")
    private Double precisionFilter;

}
