/*
 * Records, for one Field, a gold entry beside an extracted entry. It also holds optional gold and
 * extracted values, an optional fold name and an optional link to the DocumentResult it belongs
 * to. The setters return the instance for chaining, and FieldResultScore rows point back here
 * through their own join.
 */
package com.dorsadex.ml.statistics.domain.pr;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "field_result")
public class FieldResult {

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private Long id;

    /**
     * Gold and extracted are required columns, while goldValue and extractedValue may be null. A
     * row can therefore be saved with only the first pair set.
     */
    @Column(name = "gold", nullable = false)
    private String gold;

    @Column(name = "extracted", nullable = false)
    private String extracted;

    @Column(name = "gold_value")
    private String goldValue;

    @Column(name = "extracted_value")
    private String extractedValue;

    /**
     * The fold name is nullable, so rows written without a fold leave it empty, and any grouping
     * by fold must allow null.
     */
    @Column(name = "fold_name")
    private String foldName;

    @JoinColumn(name = "field_id", nullable = false)
    @ManyToOne
    private Field field;

    /**
     * Unlike field, this join is optional, so a result can be stored without any DocumentResult.
     */
    @JoinColumn(name = "document_result_id")
    @ManyToOne
    private DocumentResult documentResult;

    public Long getId() {
        return id;
    }

    public FieldResult setId(Long id) {
        this.id = id;
        return this;
    }

    public String getGold() {
        return gold;
    }

    public FieldResult setGold(String gold) {
        this.gold = gold;
        return this;
    }

    public String getExtracted() {
        return extracted;
    }

    public FieldResult setExtracted(String extracted) {
        this.extracted = extracted;
        return this;
    }

    public String getGoldValue() {
        return goldValue;
    }

    public FieldResult setGoldValue(String goldValue) {
        this.goldValue = goldValue;
        return this;
    }

    public String getExtractedValue() {
        return extractedValue;
    }

    public FieldResult setExtractedValue(String extractedValue) {
        this.extractedValue = extractedValue;
        return this;
    }

    public String getFoldName() {
        return foldName;
    }

    public FieldResult setFoldName(String foldName) {
        this.foldName = foldName;
        return this;
    }

    public Field getField() {
        return field;
    }

    public FieldResult setField(Field field) {
        this.field = field;
        return this;
    }

    public DocumentResult getDocumentResult() {
        return documentResult;
    }

    public FieldResult setDocumentResult(DocumentResult documentResult) {
        this.documentResult = documentResult;
        return this;
    }
}
