/*
 * Maps a sum_tag row that counts true positives, gold items and model items for a Run and one gold
 * label, tagged with a type string.
 */
package com.dorsadex.ml.statistics.domain.aggregation;

import com.dorsadex.ml.statistics.domain.Run;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

@Entity(name = "sum_tag")
public class SumTag implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @JoinColumn(name = "run_id")
    @OneToOne
    private Run run;
    @Column(name = "gold_label")
    private String goldLabel;
    @Column(name = "true_positive")
    private int truePositive;
    @Column
    private int gold;
    @Column
    private int model;
    /**
     * The column is NOT NULL, declared as varchar(15) with a database default of 'Default'. That
     * default applies only to inserts that leave the column out.
     */
    @Column(name = "type", nullable = false, columnDefinition = "varchar(15) default 'Default'")
    private String type;

}
