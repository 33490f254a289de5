/*
 * Runs TrainingIeFeatureExtractionProcessor, typed with Page, Token and Chunk, over the shared
 * invoice document from AutoMLIeDocumentParsersTest. It checks the feature file written for that
 * document: one line per token, the S- outcome and word shape on the gold token, and O on the
 * Total token.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.automl.docparser.AutoMLIeDocumentParsersTest;
import com.dorsadex.nlp.uima.api.writer.AutoMLUnifiedPerDocumentDataWriter;
import com.dorsadex.nlp.uima.util.ExtractorsUtil;
import com.dorsadex.vds.sdk.api.nlp.model.Page;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.fe.LowerCaseWordshapeFE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TrainingIeFeatureExtractionProcessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesOneFeatureInstancePerTokenWithGoldOutcomes() throws Exception {
        AutoMLDocument document = AutoMLIeDocumentParsersTest.parse();
        File extractorsFolder = folder.newFolder("extractors");
        // The extractors are serialized first because the builder takes the folder they are read
        // from.
        ExtractorsUtil.serializeFeatureExtractors(extractorsFolder, new ArrayList<>(Collections.singletonList(new LowerCaseWordshapeFE<>())));
        File featuresFolder = folder.newFolder("features");

        TrainingIeFeatureExtractionProcessor<Page, Token, Chunk> processor =
                new TrainingIeFeatureExtractionProcessor.Builder<>(Page.class, Token.class, Chunk.class)
                        .writerClass(AutoMLUnifiedPerDocumentDataWriter.class)
                        .feOutputFolder(featuresFolder.getPath())
                        .featureExtractorsFolder(extractorsFolder)
                        .build();
        // Calls run in lifecycle order initialize, process, destroy, and the file is read only
        // after destroy has returned.
        processor.initialize();
        processor.process(document);
        processor.destroy();

        // The file name is the document id "invoice.html" with ".fe" appended.
        File featureFile = new File(featuresFolder, "invoice.html.fe");
        assertTrue(featureFile.exists());
        List<String> lines = Files.readAllLines(featureFile.toPath(), StandardCharsets.UTF_8);
        // Every token produces exactly one line, including tokens outside any chunk.
        assertEquals(document.findAll(Token.class).size(), lines.size());
        String goldLine = lines.stream().filter(line -> line.contains("INV-42")).findFirst().orElse("");
        // the gold token is a single-token chunk (BIESO "S-"), its feature the lower-cased word shape
        assertTrue(goldLine, goldLine.contains("\"o\":\"S-invoicenumber\""));
        assertTrue(goldLine, goldLine.contains("inv-dd"));
        // The Total token lies outside the gold chunk, so its line must carry the O outcome.
        assertTrue(lines.stream().filter(line -> line.contains("\"t\":\"Total\"")).allMatch(line -> line.contains("\"o\":\"O\"")));
    }
}
