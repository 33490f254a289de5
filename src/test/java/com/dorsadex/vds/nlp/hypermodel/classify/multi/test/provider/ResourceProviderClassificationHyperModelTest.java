/*
 * Writes 60 two-line CSV documents (20 per label) plus two resource folders, then trains through
 * ModelRunner with a LocalTrainingConfiguration. It passes if the written feature statistics name
 * named-entity features. The resources are added by key after build, so the keys dictionaries and
 * ref-data, and the file names inside, must be the ones the hypermodel reads.
 */
package com.dorsadex.vds.nlp.hypermodel.classify.multi.test.provider;

import static org.junit.Assert.assertTrue;

import com.dorsadex.vds.nlp.hypermodel.runner.ModelRunner;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Trains the resource-provider hypermodel locally with the three resources its configuration reads:
 * the model must keep the features of the dictionary's named entities.
 */
public class ResourceProviderClassificationHyperModelTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void trainsWithNamedEntityFeatures() throws Exception {
        File input = temp.newFolder("training-set");
        String[] words = {"results", "keynote", "revenue", "quarter", "chips", "cloud", "devices", "growth"};
        for (String company : new String[]{"Apple", "Intel", "Microsoft"}) {
            for (int i = 0; i < 20; i++) {
                // Indexes i % 8 and (i + 3) % 8 give each document a different word pair; for i =
                // 1 they are keynote and chips.
                String doc = "\"" + company + " " + words[i % 8] + "\n" + words[(i + 3) % 8] + " " + company + "\"," + company + "\n";
                Files.write(new File(input, company + "-" + i + ".csv").toPath(), doc.getBytes());
            }
        }
        File dictionaries = temp.newFolder("dictionaries");
        // Each dictionary row pairs a name with a code. The names are exactly the labels, so every
        // document holds a dictionary entry twice.
        Files.write(new File(dictionaries, "CompanyNames.csv").toPath(), "Apple,AAPL\nIntel,INTC\nMicrosoft,MSFT\n".getBytes());
        File refData = temp.newFolder("ref-data");
        Files.write(new File(refData, "MicrosoftKeywords.csv").toPath(), "cloud\n".getBytes());
        Files.write(new File(refData, "CompanyNamesCorrections.csv").toPath(), "Apple\nIntel\nMicrosoft\n".getBytes());
        File output = temp.newFolder("eval");
        // The configuration is built with an empty fields list and an empty parameter map.
        LocalTrainingConfiguration configuration = LocalTrainingConfiguration.builder()
                .inputDir(input.toPath())
                .outputDir(output.toPath())
                .fields(Collections.emptyList())
                .parameters(new HashMap<>())
                .build();
        // Resources are put into the built configuration's map, keyed by name, pointing at the
        // folders just written.
        configuration.getResources().put("dictionaries", dictionaries.toPath());
        configuration.getResources().put("ref-data", refData.toPath());
        // The program runLocally starts serves HTTP: a free port, not the default 8080.
        System.setProperty("server.port", "0");
        try {
            new ModelRunner().run(ResourceProviderClassificationHyperModel.class, configuration);
        } finally {
            System.clearProperty("server.port");
        }

        // The statistics file sits under training/output/model/model within outputDir.
        File statistics = new File(output, "training/output/model/model/feature-statistics.json");
        // Named-entity feature names start with F_C_NamedEntity_, matched here with the leading
        // quote of the JSON key.
        assertTrue(new String(Files.readAllBytes(statistics.toPath())).contains("\"F_C_NamedEntity_"));
    }
}
