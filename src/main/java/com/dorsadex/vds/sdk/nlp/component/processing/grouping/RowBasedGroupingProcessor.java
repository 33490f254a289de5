/*
 * Tags each extracted field with the index of every table row covering it, so fields sharing a row
 * share a groups value.
 */
package com.dorsadex.vds.sdk.nlp.component.processing.grouping;

import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Groups the extracted fields of a table by row: a field inside a table row gets the
 * {@value #GROUPS} attribute with the row index, so the fields of one row form one group.
 */
public class RowBasedGroupingProcessor implements Processor<IeDocument> {

    public static final String GROUPS = "groups";

    @Override
    public void process(IeDocument document) {
        for (Field field : document.findFields()) {
            // With nested rows, all covering rows count and their indexes are joined in the order
            // returned: "0,3".
            List<Row> rows = document.findCovering(Row.class, field);
            // Fields outside any row get no groups attribute from this step.
            if (!rows.isEmpty()) {
                field.getAttributes().put(GROUPS, rows.stream()
                        .map(row -> String.valueOf(row.getRowIndex()))
                        .collect(Collectors.joining(",")));
            }
        }
    }
}
