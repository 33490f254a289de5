package com.dorsadex.automl.fe.annotator;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.File;
import java.nio.file.Files;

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

        processor.process(parse("doc.csv", "\"Apple presents the new iPhone\",Apple\r\n"));
        processor.process(parse("doc.txt", "\"Intel reports foundry results\",Intel\r\n"));

        assertEquals(2, results.list().length);
    }

    private static Document parse(String id, String content) throws Exception {
        return AutoMLDocumentParsers.getClassificationParser().process(
                new DocumentDefinition.Builder().documentContent(content).documentId(id).build(),
                DocumentParserConfigurationData.emptyConfiguration());
    }
}
