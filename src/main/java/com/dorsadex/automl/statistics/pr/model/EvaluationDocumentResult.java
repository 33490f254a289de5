/*
 * Wraps one document's field results and indexes them by field name at construction, so results
 * for one field can be fetched without scanning the whole list.
 */
package com.dorsadex.automl.statistics.pr.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvaluationDocumentResult {

  private String docId;
  private List<EvaluationFieldResult> fieldResults;
  private Map<String, List<EvaluationFieldResult>> fieldResultsMap;

  public EvaluationDocumentResult(String docId, List<EvaluationFieldResult> fieldResults) {
    this.docId = docId;
    this.fieldResults = fieldResults;

    // The index is built only here, so later changes to the passed list do not show up in it.
    this.fieldResultsMap = new HashMap<>();
    // Results sharing a name keep their list order; a null list throws NullPointerException.
    fieldResults.forEach((fieldResult) -> fieldResultsMap
        .computeIfAbsent(fieldResult.getName(), (k) -> new ArrayList<>())
        .add(fieldResult)
    );
  }

  public String getDocId() {
    return docId;
  }

  public Collection<EvaluationFieldResult> getFieldResults() {
    return fieldResults;
  }

  public Collection<EvaluationFieldResult> getFieldResults(String name) {
    // An unknown name yields an immutable empty list rather than null.
    return fieldResultsMap.getOrDefault(name, Collections.emptyList());
  }
}
