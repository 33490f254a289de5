/*
 * Wraps one document's field results and, at construction, groups them by field name into lists
 * that keep input order, so a per-field lookup needs no scan. The given list is stored as is and
 * indexed once, so entries added to it later appear in getFieldResults() but not in per-field
 * lookups.
 */
package com.dorsadex.vds.statistics.math.pr.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentResult {

	private String docId;

	private List<FieldResult> fieldResults;

	private Map<String, List<FieldResult>> fieldResultsMap;

	public DocumentResult(String docId, List<FieldResult> fieldResults) {
		this.docId = docId;
		this.fieldResults = fieldResults;

		fieldResultsMap = new HashMap<>();

		fieldResults.forEach(fieldResult -> {
			List<FieldResult> valueList = fieldResultsMap.get(fieldResult.getName());

			if (valueList == null) {
				valueList = new ArrayList<>();

				fieldResultsMap.put(fieldResult.getName(), valueList);
			}

			valueList.add(fieldResult);
		});
	}

	public String getDocId() {
		return docId;
	}

	public Collection<FieldResult> getFieldResults(){
		return fieldResults;
	}

	public Collection<FieldResult> getFieldResults(String field) {
		// An unknown name yields an immutable empty list rather than null.
		return fieldResultsMap.getOrDefault(field, Collections.emptyList());
	}

}
