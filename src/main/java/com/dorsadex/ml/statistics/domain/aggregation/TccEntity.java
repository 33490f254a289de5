/*
 * Maps a tcc_entity row keyed by its Sequence, linking that sequence to a Run and an Execution and
 * holding a Boolean gold value and a Double model value. Identity rests on the sequence alone,
 * because equals and hashCode ignore every other field.
 */
package com.dorsadex.ml.statistics.domain.aggregation;

import com.dorsadex.ml.statistics.domain.Execution;
import com.dorsadex.ml.statistics.domain.Run;
import com.dorsadex.ml.statistics.domain.Sequence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

@Entity(name = "tcc_entity")
public class TccEntity implements Serializable {

    /**
     * The Sequence association is the primary key, so each sequence has at most one row through
     * sequence_id.
     */
    @Id
    @JoinColumn(name = "sequence_id")
    @OneToOne
    private Sequence sequence;
    @JoinColumn(name = "run_id")
    @OneToOne
    private Run run;
    @JoinColumn(name = "execution_id")
    @OneToOne
    private Execution execution;
    /**
     * The fields goldSet and modelSet map to the columns gold and model: gold is a nullable
     * Boolean flag and model a nullable Double.
     */
    @Column(name = "gold")
    private Boolean goldSet;
    @Column(name = "model")
    private Double modelSet;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TccEntity)) {
            return false;
        }

        TccEntity tccEntity = (TccEntity) o;

        // Two instances whose sequences are both null compare equal here, and both hash to 0.
        return sequence != null ? sequence.equals(tccEntity.sequence) : tccEntity.sequence == null;
    }

    @Override
    public int hashCode() {
        return sequence != null ? sequence.hashCode() : 0;
    }

}
