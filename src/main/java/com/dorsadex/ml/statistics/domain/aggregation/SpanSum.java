/*
 * Maps a span_sum row keyed by its Run that holds nullable precision and recall values. equals and
 * hashCode both compare run, precision and recall, and both treat nulls safely.
 */
package com.dorsadex.ml.statistics.domain.aggregation;

import com.dorsadex.ml.statistics.domain.Run;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

@Entity(name = "span_sum")
public class SpanSum implements Serializable {

    /**
     * The Run association is the primary key, so there is at most one row per run and no generated
     * id.
     */
    @Id
    @JoinColumn(name = "run_id")
    @OneToOne
    private Run run;
    /**
     * Stored in column precision1, while recall has no explicit name and takes its default column
     * name from the field.
     */
    @Column(name = "precision1")
    private Double precision;
    @Column
    private Double recall;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SpanSum)) {
            return false;
        }

        SpanSum spanSum = (SpanSum) o;

        if (run != null ? !run.equals(spanSum.run) : spanSum.run != null) {
            return false;
        }
        if (precision != null ? !precision.equals(spanSum.precision) : spanSum.precision != null) {
            return false;
        }
        // Double.equals compares bit patterns, so NaN equals NaN and 0.0 differs from -0.0.
        return recall != null ? recall.equals(spanSum.recall) : spanSum.recall == null;
    }

    @Override
    public int hashCode() {
        // Each null field contributes 0, and the running total is multiplied by 31 before the next
        // field's hash is added.
        int result = run != null ? run.hashCode() : 0;
        result = 31 * result + (precision != null ? precision.hashCode() : 0);
        result = 31 * result + (recall != null ? recall.hashCode() : 0);
        return result;
    }

}
