/*
 * Builds synthetic per-token model scores, gold outcomes and one auto-tagged chunk on the shared
 * parsed invoice document. It then runs the evaluation processors in order: sequence decoding,
 * outcome score writing, chunking and position-based result writing. A second test checks the
 * BIESO decoder on a single token.
 */
package com.dorsadex.nlp.uima.annotator.ie;

import com.dorsadex.automl.statistics.pr.helper.JsonEvaluationFieldResultReader;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.result.GoldOutcome;
import com.dorsadex.document.result.ModelResult;
import com.dorsadex.nlp.automl.chunking.AutoTaggedChunk;
import com.dorsadex.nlp.automl.docparser.AutoMLIeDocumentParsersTest;
import com.dorsadex.nlp.uima.annotator.ChunkingProcessor;
import com.dorsadex.nlp.uima.annotator.ie.result.PositionBasedWriteResultsProcessor;
import com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfBIESOTagsProcessor;
import com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceProcessProcessor;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class IeEvaluationProcessorsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The evaluation steps ClassifyBuilderTask runs after the classifier: token outcomes become
     * chunks, a model chunk on an auto-tagged span without gold is left out, and the gold value the
     * model found is a true positive.
     */
    @Test
    public void chunksTokenOutcomesAndWritesFieldResults() throws Exception {
        AutoMLDocument document = AutoMLIeDocumentParsersTest.parse();
        // The document is made writable and gold elements are shown before the model and gold
        // elements are added.
        document.setMode(new DocumentMode().readOnly(false).showGoldElements(true));
        for (Token token : document.findAll(Token.class)) {
            // The S-invoicenumber score is 0.9 for INV-42, 0.7 for "100" and 0.1 otherwise, with O
            // getting the rest. Both INV-42 (0.9 over 0.1) and "100" (0.7 over 0.3) therefore
            // decode to S-invoicenumber, and every other token decodes to O.
            double fieldScore = "INV-42".equals(token.getText()) ? 0.9 : "100".equals(token.getText()) ? 0.7 : 0.1;
            document.add(ModelResult.descriptor().setClasses(Arrays.asList("O", "S-invoicenumber"))
                    .setScores(Arrays.asList(1 - fieldScore, fieldScore)).setValue(token.getText())
                    .setBegin(token.getBegin()).setEnd(token.getEnd()));
            // Only INV-42 has a gold S-invoicenumber outcome, so the model's "100" chunk has no
            // gold behind it.
            document.add(GoldOutcome.descriptor().setName("INV-42".equals(token.getText()) ? "S-invoicenumber" : "O")
                    .setValue(token.getText()).setBegin(token.getBegin()).setEnd(token.getEnd()));
            if ("100".equals(token.getText())) {
                document.add(AutoTaggedChunk.descriptor().setChunkType("invoicenumber").setDataValue("100")
                        .setBegin(token.getBegin()).setEnd(token.getEnd()));
            }
        }
        File autoTagged = temp.newFolder("auto-tagging");
        // The auto-tagged chunk on "100" is written here and read back by the result writer
        // through autoTaggedChunksFolder.
        new WriteAutoTaggingChunkProcessor(autoTagged.getAbsolutePath()).process(document);
        File outcomes = temp.newFolder("outcomes");
        File results = temp.newFolder("results");

        List<AutoMLProcessor> processors = Arrays.asList(
                new SequenceProcessProcessor(null),
                new WriteOutcomeScoresProcessor(outcomes.getAbsolutePath()),
                new ChunkingProcessor(null, "fold1"),
                new PositionBasedWriteResultsProcessor.Builder().outputFolder(results.getAbsolutePath())
                        .fieldName("invoicenumber").foldName("fold1").autoTaggedChunksFolder(autoTagged.getAbsolutePath()).build());
        // Every processor is initialized before any of them processes the document, and processing
        // runs in list order, because each step reads what the previous one added.
        processors.forEach(p -> LifecycleEventExecutor.getInstance().executeInit(p, Collections.emptyMap()));
        processors.forEach(p -> p.process(document));

        // The outcomes CSV has one row per token plus one extra line.
        assertEquals(document.findAll(Token.class).size() + 1,
                Files.readAllLines(new File(outcomes, "invoice.html.csv").toPath()).size());
        List<EvaluationFieldResult> fieldResults = new JsonEvaluationFieldResultReader().read(new String(Files.readAllBytes(
                new File(results, "invoice.html.documentResult.json").toPath()), StandardCharsets.UTF_8));
        // Only one field result remains: gold invoicenumber, extracted INV-42, fold fold1. The
        // "100" chunk does not appear.
        assertEquals(1, fieldResults.size());
        assertEquals("invoicenumber", fieldResults.get(0).getGold());
        assertEquals("INV-42", fieldResults.get(0).getExtractedValue());
        assertEquals("fold1", fieldResults.get(0).getFoldName());
    }

    /**
     * A word scored highest as the end of a field still starts the sequence: it cannot be E
     * (or I), so the best valid tag is taken instead.
     */
    @Test
    public void biesoDecodingDoesNotStartInsideAField() {
        // E-invoicenumber has the top score at 0.6 but cannot open a sequence. Of the remaining
        // tags, O at 0.3 beats S-invoicenumber at 0.1.
        Map<String, Double> scores = new HashMap<>();
        scores.put("E-invoicenumber", 0.6);
        scores.put("O", 0.3);
        scores.put("S-invoicenumber", 0.1);
        assertEquals("O", new SequenceOfBIESOTagsProcessor().process(Collections.singletonList(scores)).get(0).getName());
    }
}
