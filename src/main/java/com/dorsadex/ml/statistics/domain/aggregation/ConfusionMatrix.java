/*
 * Maps a confusion_matrix row that ties a Run, through the run_id foreign key, to a gold label
 * set, a model label set and several integer counts for that pairing. The indexes declared on
 * model_set and run_id apply when the schema is generated from these annotations.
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

@Entity(name = "confusion_matrix")
@Table(indexes = {@Index(name = "confusion_matrix_model_set_idx", columnList = "model_set"),
        @Index(name = "confusion_matrix_run_id_idx", columnList = "run_id")})
public class ConfusionMatrix implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @JoinColumn(name = "run_id")
    @OneToOne
    private Run run;
    // Both set columns are declared with a length of 1000 characters.
    @Column(name = "gold_set", length = 1000)
    private String goldSet;
    @Column(name = "model_set", length = 1000)
    private String modelSet;
    // Primitive int counts start at 0 on a new instance until they are set.
    @Column(name = "col1")
    private int col1;
    @Column(name = "matched")
    private int matched;
    @Column(name = "gold")
    private int gold;
    @Column(name = "model_total")
    private int modelTotal;
    @Column(name = "gold_total")
    private int goldTotal;
    @Column(name = "gold_tag_number")
    private int goldTagNumber;
    @Column(name = "model_tag_number")
    private int modelTagNumber;

}
