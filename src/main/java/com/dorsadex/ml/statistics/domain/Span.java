/*
 * Maps a labeled span within a sequence, stored separately for the gold labeling and the model
 * labeling as told by its Type. Each span records its class and whether it was matched. Tokens
 * refer to spans through their gold and model span links. The indexes on type and sequence id suit
 * queries that gather all gold or all model spans of a sequence.
 */
package com.dorsadex.ml.statistics.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This class is the main class for the span.
 * List of available span methods:
 * <ol>
 * <li>Getters and Setters methods for all fields.</li>
 * </ol>
 *
 */
@Entity(name = "span")
@Table(
        indexes = {
                @Index(name = "span_type_idx", columnList = "type"),
                @Index(name = "span_sequence_id_idx", columnList = "sequence_id")
        }
)
public class Span {


    // Persisted by constant name through EnumType.STRING, so renaming GOLD or MODEL would leave
    // stored rows unreadable as that constant.
    public enum Type {
        /**
         * Span which corresponds to the gold label.
         */
        GOLD,
        /**
         * Span which corresponds to the model label.
         */
        MODEL
    }

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private Span.Type type;

    @JoinColumn(name = "sequence_id", nullable = false)
    @ManyToOne
    private Sequence sequence;

    // Primitive with a non-nullable column, so a new span is unmatched (false) until setMatched is
    // called.
    @Column(nullable = false)
    private boolean matched;

    @Column(name = "span_class")
    private String spanClass;

    public Span() {
    }

    // Leaves matched false and spanClass null. Type and sequence must both be non-null before
    // persisting, because their columns are declared non-nullable.
    public Span(Span.Type type, Sequence sequence) {
        this.type = type;
        this.sequence = sequence;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Span.Type getType() {
        return type;
    }

    public void setType(final Span.Type type) {
        this.type = type;
    }

    public Sequence getSequence() {
        return sequence;
    }

    public void setSequence(final Sequence sequence) {
        this.sequence = sequence;
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(final boolean matched) {
        this.matched = matched;
    }

    public String getSpanClass() {
        return spanClass;
    }

    public void setSpanClass(final String spanClass) {
        this.spanClass = spanClass;
    }

    // Includes the sequence through its own toString, so the output nests the sequence's text.
    @Override
    public String toString() {
        return "Span{" +
                "id=" + id +
                ", type=" + type +
                ", spanClass=" + spanClass +
                ", sequence=" + sequence +
                ", matched=" + matched +
                '}';
    }

}
