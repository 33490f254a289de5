/*
 * Writes one named model's information-extraction explanations for a document to disk. Attribute
 * names and output folders both include the model name, so several models can write for the same
 * document without clashing. Liblinear statistics, stored as a flat JSON list, become one CSV per
 * document with token and position columns. The LIME explanation is copied unchanged to one JSON
 * file per document.
 */
package com.dorsadex.vds.nlp.component.explanation.printer;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.component.explanation.statistics.IeFeatureStatistics;
import com.dorsadex.vds.nlp.component.explanation.util.ExplanationUtils;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;

public class IeExplanationPrinter extends BaseExplanationPrinter {

    private static final String[] FEATURE_IMPORTANCE_HEADER = {
            "FEATURE_NAME",
            "FEATURE_EXTRACTOR",
            "TOKEN",
            "POSITION",
            "CLASS",
            "SCORE"
    };

    /**
     * The attribute name comes from ExplanationUtils.getIeAttributeName, so the lookup finds the
     * attribute only when it was stored under the name built from the same model name.
     */
    public void writeLiblinearExplanationResults(Document inputDocument, Path outputPath, String modelName) {
        Optional<DocumentAttribute> optional =
                findExplanationResultInDocument(inputDocument, ExplanationUtils.getIeAttributeName("liblinear-feature-importance", modelName));
        // Example: root "/out" and model "m1" give
        // "/out/features-importance/results/local/liblinear/m1". The folder is created only when
        // the attribute exists.
        Path outputPathLiblinearLocal = getLiblinearFeatureImportanceFolder(outputPath).resolve(modelName);

        if (optional.isPresent()) {
            // Needed before opening the writer, which does not create missing folders.
            if(!outputPathLiblinearLocal.toFile().exists()) {
                outputPathLiblinearLocal.toFile().mkdirs();
            }

            final List<IeFeatureStatistics> features =
                    GsonUtils.GSON.fromJson(optional.get().getValue(), ExplanationUtils.TYPE_IE_FEATURE_STATISTICS);

            // Unlike the classification printer, one file holds all rows for the document: "doc1"
            // gives m1/doc1.csv.
            String fileName = inputDocument.getId() + CSV_TYPE_FORMAT;

            // Existing output is truncated, and the six-column header is written before the first
            // record.
            try (CSVPrinter csvPrinter = new CSVPrinter(Files.newBufferedWriter(outputPathLiblinearLocal.resolve(fileName),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING),
                    CSVFormat.DEFAULT.withHeader(FEATURE_IMPORTANCE_HEADER));) {

                for (IeFeatureStatistics point : features) {
                    csvPrinter.printRecord(point.getPrintRecord());
                }
            } catch (IOException ex) {
                // An IOException from opening, writing or closing is rethrown as SdkException
                // naming the document.
                throw new SdkException("Feature importance results cannot be written for file " + inputDocument.getId(), ex);
            }
        }
    }

    public void writeLimeExplanationResults(Document inputDocument, Path outputPath, String modelName) {
        Optional<DocumentAttribute> optional =
                findExplanationResultInDocument(inputDocument, ExplanationUtils.getIeAttributeName("lime-explanation", modelName));
        if (optional.isPresent()) {
            String fileName = inputDocument.getId() + JSON_TYPE_FORMAT;

            try {
                // Example: root "/out", model "m1" and id "doc1" give
                // "/out/features-importance/results/local/lime/m1/doc1.json"; FileUtils.write
                // creates the missing folders.
                FileUtils.write(getLimeExplanationFolder(outputPath).resolve(modelName).resolve(fileName).toFile(),
                        optional.get().getValue(),
                        StandardCharsets.UTF_8);
            } catch (IOException ex) {
                throw new SdkException("Lime explanation results cannot be written for file " + inputDocument.getId(), ex);
            }
        }
    }
}
