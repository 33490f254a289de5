/*
 * Tests that two documents whose ids share the base name "doc" and differ only in extension each
 * get their own file in the feature result folder. One test uses the classification processor and
 * the other the selection processor. Both build the processor with temporary folders, call
 * initialize, process two parsed documents, and count the files in the result folder.
 */
package com.dorsadex.automl.fe.annotator;

import com.dorsadex.nlp.automl.chunking.AutoMLExpandableBiesoChunking;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class FastClassificationFeatureExtractionProcessorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void documentsSharingABaseNameKeepTheirOwnFeatureFiles() throws Exception {
        File config = temp.newFolder("config");
        Files.createFile(new File(config, "extractor-ids.txt").toPath());
        File results = temp.newFolder("fast-features");
        FastClassificationFeatureExtractionProcessor processor = new FastClassificationFeatureExtractionProcessor.Builder()
                .feConfigFolder(config.getPath())
                .feRegistryFolder(temp.newFolder("register").getPath())
                .feResultFolder(results.getPath())
                .build();
        processor.initialize();

        // Both ids have the base name "doc". If result file names were built from the base name
        // alone, the second document would overwrite the first and leave one file.
        processor.process(parse("doc.csv", "\"Apple presents the new iPhone\",Apple\r\n"));
        processor.process(parse("doc.txt", "\"Intel reports foundry results\",Intel\r\n"));

        // One file per processed document is expected.
        assertEquals(2, results.list().length);
    }

    @Test
    public void ieDocumentsSharingABaseNameKeepTheirOwnFeatureFiles() throws Exception {
        File config = temp.newFolder("config");
        Files.createFile(new File(config, "extractor-ids.txt").toPath());
        // The selection processor also gets a parameters.json whose "FE" entry is an empty list.
        JsonSerializationUtil.writeObject(new File(config, "parameters.json"), new HashMap<>(Collections.singletonMap("FE", new ArrayList<>())));
        File results = temp.newFolder("fast-features");
        // The builder takes the content, token and chunk element types, and the chunking class
        // sets how chunks are built.
        FastSelectionFeatureExtractionProcessor processor = new FastSelectionFeatureExtractionProcessor.Builder(Content.class, Token.class, Chunk.class)
                .feConfigFolder(config.getPath())
                .feHeuristicsResultFolder(temp.newFolder("fast-heuristics-features").getPath())
                .feFeatureResultFolder(results.getPath())
                .chunkingClass(AutoMLExpandableBiesoChunking.class)
                .build();
        processor.initialize();

        processor.process(parse("doc.csv", "\"Apple presents the new iPhone\",Apple\r\n"));
        processor.process(parse("doc.txt", "\"Intel reports foundry results\",Intel\r\n"));

        assertEquals(2, results.list().length);
    }

    private static Document parse(String id, String content) throws Exception {
        // Each content string is one CSV row, a quoted text followed by a second column, parsed by
        // the classification parser under the given id with an empty parser configuration.
        return AutoMLDocumentParsers.getClassificationParser().process(
                new DocumentDefinition.Builder().documentContent(content).documentId(id).build(),
                DocumentParserConfigurationData.emptyConfiguration());
    }
}
