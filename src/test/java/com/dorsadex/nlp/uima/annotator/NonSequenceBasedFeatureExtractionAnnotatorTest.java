/*
 * Drives NonSequenceBasedFeatureExtractionAnnotator in training mode through a uimaFIT pipeline
 * over a hand-built CAS of three tokens and one gold chunk. It then reads the single feature file
 * that UnifiedPerDocumentDataWriter writes. Each line is a JSON-like record for one token, holding
 * its text as t, its outcome as o and, when the chunk has one, its data value as v.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.nlp.uima.api.writer.UnifiedPerDocumentDataWriter;
import com.dorsadex.nlp.uima.types.ExtendedChunk;
import com.dorsadex.nlp.uima.util.ExtractorsUtil;
import com.dorsadex.vds.sdk.nlp.component.fe.LowerCaseWordshapeFE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.fit.pipeline.SimplePipeline;
import org.apache.uima.jcas.JCas;
import org.cleartk.ml.CleartkAnnotator;
import org.cleartk.ml.jar.DefaultDataWriterFactory;
import org.cleartk.ml.jar.DirectoryDataWriterFactory;
import org.cleartk.token.type.Sentence;
import org.cleartk.token.type.Token;
import org.cleartk.util.ViewUriUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NonSequenceBasedFeatureExtractionAnnotatorTest {

    /**
     * Each test gets fresh extractors and features folders. trainOnInvoice must run only once per
     * test, because newFolder fails on a name that already exists.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void trainingWritesOneFeatureLinePerTokenWithGoldOutcome() throws Exception {
        // Lines follow token order, so index 1 is INV-42. Only INV-42 lies under the gold chunk,
        // which makes it a single-token chunk with the S- outcome. "inv-dd" is its lower-case word
        // shape feature.
        List<String> lines = trainOnInvoice(null);
        assertEquals(3, lines.size());
        String goldLine = lines.get(1);
        assertTrue(goldLine, goldLine.contains("\"t\":\"INV-42\""));
        assertTrue(goldLine, goldLine.contains("\"o\":\"S-invoicenumber\""));
        assertTrue(goldLine, goldLine.contains("inv-dd"));
        // The first token lies outside the chunk and gets the O outcome.
        assertTrue(lines.get(0), lines.get(0).contains("\"o\":\"O\""));
    }

    @Test
    public void trainingWritesDataValueOfGoldChunk() throws Exception {
        String goldLine = trainOnInvoice("INV42").get(1);
        assertTrue(goldLine, goldLine.contains("\"v\":\"INV42\""));
    }

    /**
     * Trains on "Invoice INV-42 total" with the middle token as gold chunk (with the given data
     * value, if any) and returns the lines of the one feature file written.
     */
    private List<String> trainOnInvoice(String dataValue) throws Exception {
        File extractorsFolder = folder.newFolder("extractors");
        // The extractors are serialized before the pipeline runs because the annotator reads them
        // from the folder given as PARAM_FEATURE_EXTRACTORS_FOLDER.
        ExtractorsUtil.serializeFeatureExtractors(extractorsFolder, new ArrayList<>(Collections.singletonList(new LowerCaseWordshapeFE<>())));
        File featuresFolder = folder.newFolder("features");

        JCas jCas = JCasFactory.createJCas();
        String text = "Invoice INV-42 total";
        jCas.setDocumentText(text);
        // The file is never created; only its URI is recorded on the view.
        ViewUriUtil.setURI(jCas, new File(folder.getRoot(), "invoice.txt").toURI());
        // Offsets: "Invoice" is 0 to 7, "INV-42" is 8 to 14 and "total" is 15 to 20, with spaces
        // at 7 and 14. The sentence covers the whole text.
        new Sentence(jCas, 0, text.length()).addToIndexes();
        new Token(jCas, 0, 7).addToIndexes();
        new Token(jCas, 8, 14).addToIndexes();
        new Token(jCas, 15, 20).addToIndexes();
        // The gold chunk covers exactly the second token's span, 8 to 14.
        ExtendedChunk gold = new ExtendedChunk(jCas, 8, 14);
        gold.setChunkType("invoicenumber");
        if (dataValue != null) {
            gold.setDataValue(dataValue);
        }
        gold.addToIndexes();

        // PARAM_IS_TRAINING true makes the annotator write instances through the named data writer
        // into featuresFolder instead of classifying.
        SimplePipeline.runPipeline(jCas, AnalysisEngineFactory.createEngineDescription(
                NonSequenceBasedFeatureExtractionAnnotator.class,
                CleartkAnnotator.PARAM_IS_TRAINING, true,
                DirectoryDataWriterFactory.PARAM_OUTPUT_DIRECTORY, featuresFolder.getPath(),
                DefaultDataWriterFactory.PARAM_DATA_WRITER_CLASS_NAME, UnifiedPerDocumentDataWriter.class.getName(),
                NonSequenceBasedFeatureExtractionAnnotator.PARAM_FEATURE_EXTRACTORS_FOLDER, extractorsFolder.getPath()));

        File[] featureFiles = featuresFolder.listFiles();
        // Exactly one file is expected, because the CAS holds one document.
        assertEquals(1, featureFiles.length);
        return Files.readAllLines(featureFiles[0].toPath(), StandardCharsets.UTF_8);
    }
}
