/*
 * Writes the classification explanations stored on a document to disk. Liblinear feature
 * importance, stored as JSON keyed by class, becomes one CSV per class inside a folder named after
 * the document id. The LIME explanation is written unchanged as one JSON file per document. Each
 * method does nothing when its attribute is missing, and both turn I/O failures into SdkException.
 */
package com.dorsadex.vds.nlp.component.explanation.printer;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.component.explanation.statistics.ClassificationFeatureStatistics;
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
import java.util.Map;
import java.util.Optional;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;

public class ClassificationExplanationPrinter extends BaseExplanationPrinter {

    /**
     * Column titles written as the first row of every per-class CSV.
     */
    private static final String[] FEATURE_IMPORTANCE_HEADER = {
            "FEATURE_NAME",
            "FEATURE_EXTRACTOR",
            "CLASS",
            "SCORE"
    };

    public void writeLiblinearExplanationResults(Document inputDocument, Path outputPath) {
        Optional<DocumentAttribute> optional = findExplanationResultInDocument(inputDocument, "liblinear-feature-importance");

        if (optional.isPresent()) {
            Path outputPathLiblinearLocal = getLiblinearFeatureImportanceFolder(outputPath);

            // A directory, not a file: each class gets its own CSV inside it.
            Path outputFileLocal = outputPathLiblinearLocal.resolve(inputDocument.getId());

            // Parses the attribute's JSON into a map from class name to that class's list of
            // statistics.
            final Map<String, List<ClassificationFeatureStatistics>> features =
                    GsonUtils.GSON.fromJson(optional.get().getValue(), ExplanationUtils.TYPE_CLASSIFICATION_FEATURE_STATISTICS);

            // Creates the document folder and any missing parents before the writers open files in
            // it; without it Files.newBufferedWriter fails with NoSuchFileException.
            if(!outputFileLocal.toFile().exists()) {
                outputFileLocal.toFile().mkdirs();
            }

            // Example: with id "doc1" and classes "spam" and "ham", the files doc1/spam.csv and
            // doc1/ham.csv appear under the liblinear folder.
            features.forEach((clazz, featureStat) -> {
                // CREATE with TRUNCATE_EXISTING overwrites a file left by an earlier run.
                // Try-with-resources closes the writer, flushing the header and rows, even when
                // printing fails.
                try (CSVPrinter csvPrinter = new CSVPrinter(Files.newBufferedWriter(outputFileLocal.resolve(clazz + CSV_TYPE_FORMAT),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING),
                        CSVFormat.DEFAULT.withHeader(FEATURE_IMPORTANCE_HEADER));) {
                    for (ClassificationFeatureStatistics stat : featureStat) {
                        // One row per statistic, in list order.
                        csvPrinter.printRecord(stat.getPrintRecord());
                    }
                } catch (IOException ex) {
                    // The forEach lambda cannot throw the checked IOException, so it is wrapped.
                    // The unchecked exception stops the remaining classes, while files already
                    // written stay on disk.
                    throw new SdkException("Feature importance results cannot be written for file " + inputDocument.getId(), ex);
                }
            });
        }
    }

    public void writeLimeExplanationResults(Document inputDocument, Path outputPath) {
        Optional<DocumentAttribute> optional = findExplanationResultInDocument(inputDocument, "lime-explanation");

        if (optional.isPresent()) {
            // Example: id "doc1" gives "doc1.json" in the lime folder.
            String fileName = inputDocument.getId() + JSON_TYPE_FORMAT;

            try {
                // Writes the attribute's JSON string unchanged. Commons-io FileUtils.write creates
                // missing parent folders and replaces an existing file.
                FileUtils.write(getLimeExplanationFolder(outputPath).resolve(fileName).toFile(), optional.get().getValue(),
                        StandardCharsets.UTF_8);
            } catch (IOException ex) {
                throw new SdkException("Lime explanation results cannot be written for file " + inputDocument.getId(), ex);
            }
        }
    }
}
