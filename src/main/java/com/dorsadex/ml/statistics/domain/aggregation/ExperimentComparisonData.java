/*
 * Maps an experiment_comparison_data row that ties one Execution, through execution_id, to its
 * name, a data type label, an average probability and counts of true positives, gold items and
 * model items.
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

@Entity(name = "experiment_comparison_data")
public class ExperimentComparisonData implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @JoinColumn(name = "execution_id")
    @OneToOne
    private Execution execution;
    @Column(name = "execution_name")
    private String executionName;
    @Column(name = "data_type")
    private String dataType;
    /**
     * Field names differ from the short column names avg_prob and tp, so JPQL uses the field names
     * and native SQL uses the column names.
     */
    @Column(name = "avg_prob")
    private double averageProbability;
    @Column(name = "tp")
    private int truePositive;
    @Column(name = "gold")
    private int gold;
    @Column(name = "model")
    private int model;

}
