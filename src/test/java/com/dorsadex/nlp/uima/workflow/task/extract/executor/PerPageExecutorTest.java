/*
 * Checks that a per-page executor, run on a two-page document, places each field that a per-page
 * step adds at page-relative offsets onto the matching text of the whole document.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.executor;

import static org.junit.Assert.assertEquals;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

public class PerPageExecutorTest {

    /**
     * A field found at 6..9 of each page's text lies at that page's own offset in the full document.
     */
    @Test
    public void fieldsOfEveryPagePointAtTheirTextInTheFullDocument() {
        // Both pages hold "Total " followed by a three-digit number, so offsets 6 to 9 of each
        // page's text cover just that number.
        DocumentDefinition definition = new DocumentDefinition.Builder()
                .documentContent("<page>Total 100</page><page>Total 250</page>")
                .documentId("doc")
                .build();
        // The step reads the field value out of the page's own text at the same offsets it gives
        // as begin and end.
        PerPageExecutor executor = new PerPageExecutor(AutoMLDocumentParsers.getIeDocumentParser(),
                DocumentParserConfigurationData.emptyConfiguration(),
                page -> page.add(Field.descriptor().setName("total").setBegin(6).setEnd(9)
                        .setValue(page.getText().substring(6, 9)).setScore(1.0)),
                true);

        Document document = executor.execute(definition);

        // Field text is taken from the full document, so unmapped page offsets would give other
        // characters than 100 and 250.
        assertEquals(Arrays.asList("100", "250"), document.findAll(Field.class).stream()
                .map(Field::getText).collect(Collectors.toList()));
    }
}
