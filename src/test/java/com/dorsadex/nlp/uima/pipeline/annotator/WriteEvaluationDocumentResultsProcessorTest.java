/*
 * Parses a one-row classification CSV into a document and runs the evaluation results writer over
 * it into a temporary folder. It then reads back two outputs, the first line of outcomes.csv and
 * the per-document detailed JSON, and both must carry the gold class taken from the row's label
 * column.
 */
package com.dorsadex.nlp.uima.pipeline.annotator;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class WriteEvaluationDocumentResultsProcessorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A parsed classification document keeps its gold label hidden; the evaluation writer still
     * reports it, as the "(FE) Aggregate Results" step of the classification workflow needs it.
     */
    @Test
    public void writesTheGoldClassOfAParsedClassificationDocument() throws Exception {
        // The CSV row holds the quoted text followed by its label and ends in CRLF; the document
        // id later names the detailed result file.
        Document document = AutoMLDocumentParsers.getClassificationParser().process(
                new DocumentDefinition.Builder().documentContent("\"Apple presents the new iPhone\",Apple\r\n")
                        .documentId("doc1.csv").build(),
                DocumentParserConfigurationData.emptyConfiguration());
        File results = temp.newFolder("eval");

        new WriteEvaluationDocumentResultsProcessor(results.getAbsolutePath(), "default", "fold1").process(document);

        // The outcomes line starts with the gold class and a comma, and the field after the comma
        // is empty here.
        assertEquals("Apple,", Files.readAllLines(new File(results, "outcomes.csv").toPath()).get(0));
        String detailed = new String(Files.readAllBytes(
                new File(results, "detailedResults/doc1.csv.documentResult.json").toPath()), StandardCharsets.UTF_8);
        // A substring check is used, so the other fields and their order in the JSON do not affect
        // the result.
        assertEquals(true, detailed.contains("\"gold\":\"Apple\""));
    }
}
