/*
 * Maps a document_tokens row keyed by its Document, storing gold and model label sets, their
 * sizes, an average probability and a matched flag. equals and hashCode read the same seven
 * persisted fields, so two instances are equal only when all of them agree, and equal instances
 * always hash alike.
 */
package com.dorsadex.ml.statistics.domain.aggregation;

import com.dorsadex.ml.statistics.domain.Document;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity(name = "document_tokens")
@Table(indexes = {@Index(name = "document_tokens_document_id_idx", columnList = "document_id"),
        @Index(name = "document_tokens_model_set_idx", columnList = "model_set"),
        @Index(name = "document_tokens_avg_probability_idx", columnList = "avg_probability")})
public class DocumentTokens implements Serializable {

    // The Document association is itself the primary key, so there is no generated id and at most
    // one row per document through document_id.
    @Id
    @JoinColumn(name = "document_id")
    @OneToOne
    private Document document;
    @Column(name = "gold_set", length = 1000)
    private String goldSet;
    @Column(name = "model_set", length = 1000)
    private String modelSet;
    @Column(name = "avg_probability")
    private double avgProbability;
    @Column(name = "gold_set_number")
    private int goldSetNumber;
    @Column(name = "model_set_number")
    private int modelSetNumber;
    @Column(name = "document_matched")
    private boolean documentMatched;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DocumentTokens)) {
            return false;
        }

        DocumentTokens that = (DocumentTokens) o;

        // Double.compare rather than == treats NaN as equal to itself and 0.0 as different from
        // -0.0, which matches the doubleToLongBits value used in hashCode.
        if (Double.compare(that.avgProbability, avgProbability) != 0) {
            return false;
        }
        if (goldSetNumber != that.goldSetNumber) {
            return false;
        }
        if (modelSetNumber != that.modelSetNumber) {
            return false;
        }
        if (documentMatched != that.documentMatched) {
            return false;
        }
        // These checks are null-safe: two null references count as equal, and null against
        // non-null does not.
        if (document != null ? !document.equals(that.document) : that.document != null) {
            return false;
        }
        if (goldSet != null ? !goldSet.equals(that.goldSet) : that.goldSet != null) {
            return false;
        }
        return modelSet != null ? modelSet.equals(that.modelSet) : that.modelSet == null;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Starts from the document hash, or 0 when it is null, and multiplies by 31 before adding
        // each later field, so field order changes the result.
        result = document != null ? document.hashCode() : 0;
        result = 31 * result + (goldSet != null ? goldSet.hashCode() : 0);
        result = 31 * result + (modelSet != null ? modelSet.hashCode() : 0);
        // Folds the 64-bit pattern into an int by XORing its high and low halves; for example, 1.0
        // has bits 0x3FF0000000000000, and the XOR keeps 0x3FF00000 in the low word.
        temp = Double.doubleToLongBits(avgProbability);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + goldSetNumber;
        result = 31 * result + modelSetNumber;
        result = 31 * result + (documentMatched ? 1 : 0);
        return result;
    }

}
