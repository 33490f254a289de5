/*
 * Maps one token of a sequence, holding its raw and normalized text, the gold and model labels
 * with a one-character suffix for each, an optional model probability, and optional links to the
 * gold and model spans. Indexes on gold label, model label and sequence id serve queries that
 * filter tokens by label or gather a sequence's tokens. The class holds only accessors; no field
 * is derived from another.
 */
package com.dorsadex.ml.statistics.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This class is the main class for the token.
 * List of available tokens methods:
 * <ol>
 * <li>Getters and Setters methods for all fields.</li>
 * </ol>
 *
 */
@Entity(name = "token")
@Table(
        indexes = {
                @Index(name = "token_gold_label_idx", columnList = "gold_label"),
                @Index(name = "token_model_label_idx", columnList = "model_label"),
                @Index(name = "token_sequence_id_idx", columnList = "sequence_id")
        }
)
public class Token {

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    @Column(name = "token")
    private String token;

    @Column(name = "normalized_token")
    private String normalizedToken;

    @Column(name = "gold_label")
    private String goldLabel;

    @Column(name = "model_label")
    private String modelLabel;

    // Boxed Double, so a missing probability stays null rather than 0.0, and callers must check
    // for null before unboxing.
    @Column(name = "probability")
    private Double probability; // can be null

    // Nullable link. Nothing in this class checks that the linked span's type is GOLD or that it
    // belongs to the same sequence as the token.
    @JoinColumn(name = "gold_span_id")
    @ManyToOne
    private Span goldSpan; // can be null

    // Nullable link. Nothing in this class checks that the linked span's type is MODEL or that it
    // belongs to the token's sequence.
    @JoinColumn(name = "model_span_id")
    @ManyToOne
    private Span modelSpan; // can be null

    // Unlike Span's sequence link, this join column is not declared non-nullable, so the mapping
    // accepts a token without a sequence.
    @JoinColumn(name = "sequence_id")
    @ManyToOne
    private Sequence sequence;

    // Boxed Character, so an unset suffix is stored as null rather than a character value.
    @Column(name = "gold_suffix")
    private Character goldSuffix;

    @Column(name = "model_suffix")
    private Character modelSuffix;

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public String getNormalizedToken() {
        return normalizedToken;
    }

    public void setNormalizedToken(final String normalizedToken) {
        this.normalizedToken = normalizedToken;
    }

    public String getGoldLabel() {
        return goldLabel;
    }

    public void setGoldLabel(final String goldLabel) {
        this.goldLabel = goldLabel;
    }

    public String getModelLabel() {
        return modelLabel;
    }

    public void setModelLabel(final String modelLabel) {
        this.modelLabel = modelLabel;
    }

    public Double getProbability() {
        return probability;
    }

    public void setProbability(final Double probability) {
        this.probability = probability;
    }

    public Sequence getSequence() {
        return sequence;
    }

    public void setSequence(final Sequence sequence) {
        this.sequence = sequence;
    }

    public Span getGoldSpan() {
        return goldSpan;
    }

    public void setGoldSpan(final Span goldSpan) {
        this.goldSpan = goldSpan;
    }

    public Span getModelSpan() {
        return modelSpan;
    }

    public void setModelSpan(final Span modelSpan) {
        this.modelSpan = modelSpan;
    }

    public Character getGoldSuffix() {
        return goldSuffix;
    }

    public void setGoldSuffix(final Character goldSuffix) {
        this.goldSuffix = goldSuffix;
    }

    public Character getModelSuffix() {
        return modelSuffix;
    }

    public void setModelSuffix(final Character modelSuffix) {
        this.modelSuffix = modelSuffix;
    }

    // Both spans and the sequence are appended through their own toString. Each span prints its
    // sequence too, so the sequence text can appear up to three times.
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Token{");
        sb.append("id=").append(id);
        sb.append(", token='").append(token).append('\'');
        sb.append(", normalizedToken='").append(normalizedToken).append('\'');
        sb.append(", goldLabel='").append(goldLabel).append('\'');
        sb.append(", modelLabel='").append(modelLabel).append('\'');
        sb.append(", probability=").append(probability);
        sb.append(", goldSpan=").append(goldSpan);
        sb.append(", modelSpan=").append(modelSpan);
        sb.append(", sequence=").append(sequence);
        sb.append(", goldSuffix=").append(goldSuffix);
        sb.append(", modelSuffix=").append(modelSuffix);
        sb.append('}');
        return sb.toString();
    }

}
