/*
 * Holds the field comparisons of one document and can re-judge them under another evaluation type.
 * The list is stored as given, and withEvaluationType builds a new result, leaving this one as it
 * was.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics.model;

import com.dorsadex.vds.sdk.api.nlp.statistics.DocumentResult;

import com.dorsadex.vds.sdk.nlp.component.statistics.StatisticsEvaluationType;
import com.dorsadex.vds.sdk.nlp.component.statistics.mapper.FieldResultMapper;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Field comparisons of one information extraction document. The group is the document's set of
 * gold field names, joined by "|".
 */
public class IeDocumentResult implements DocumentResult {

    private final String documentId;
    private final String group;
    private final List<FieldResult> fieldResults;

    public IeDocumentResult(String documentId, String group, List<FieldResult> fieldResults) {
        this.documentId = documentId;
        this.group = group;
        this.fieldResults = fieldResults;
    }

    @Override
    public String getDocumentId() {
        return documentId;
    }

    public String getGroup() {
        return group;
    }

    public List<FieldResult> getFieldResults() {
        return fieldResults;
    }

    /**
     * The same comparisons judged by another evaluation type.
     */
    public IeDocumentResult withEvaluationType(StatisticsEvaluationType evaluationType) {
        // Names and fields are reused and only each outcome list is recomputed, so VALUE_BASED
        // reproduces the outcomes that process produced.
        return new IeDocumentResult(documentId, group, fieldResults.stream()
                .map(r -> new FieldResult(r.getName(), r.getGold(), r.getExtracted(),
                        FieldResultMapper.getResultType(r.getGold(), r.getExtracted(), evaluationType)))
                .collect(Collectors.toList()));
    }
}
