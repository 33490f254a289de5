/*
 * Turns each classified document into an evaluation record. The top-scoring Label is the extracted
 * class and the first GoldLabel is the gold class; both go into an EvaluationFieldResult tagged
 * with the field and fold names. That record is written as a per-document JSON file, and the pair
 * is appended as a CSV row, so the outcomes file grows with every document processed and across
 * runs.
 */
package com.dorsadex.nlp.uima.pipeline.annotator;

import com.dorsadex.automl.statistics.pr.helper.JsonEvaluationFieldResultWriter;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.GoldLabel;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;

/**
 * Writes the classification result of each document, as WriteEvaluationDocumentResultsAnnotator
 * does on a CAS: the highest-scored Label against the GoldLabel, as one JSON file in
 * "<resultsFolder>/detailedResults/" and one gold/extracted row appended to
 * "<resultsFolder>/outcomes.csv".
 */
public class WriteEvaluationDocumentResultsProcessor implements AutoMLProcessor {

    public static final String DETAILED_RESULTS_FOLDER = "detailedResults";
    public static final String OUTCOMES_FILE_NAME = "outcomes.csv";

    private final String resultsFolder;
    private final String fieldName;
    private final String foldName;

    private final JsonEvaluationFieldResultWriter fieldResultWriter = new JsonEvaluationFieldResultWriter();

    public WriteEvaluationDocumentResultsProcessor(String resultsFolder, String fieldName, String foldName) {
        this.resultsFolder = resultsFolder;
        this.fieldName = fieldName;
        this.foldName = foldName;
    }

    /**
     * The gold label is read with gold elements shown, and the document's mode is put back after.
     */
    private static String findGoldClass(Document document) {
        // A document that is not an AutoMLDocument has no mode to switch, so its first GoldLabel
        // is read as found; with no GoldLabel the result is null.
        if (!(document instanceof AutoMLDocument)) {
            return document.findAll(GoldLabel.class).stream().findFirst().map(GoldLabel::getName).orElse(null);
        }
        AutoMLDocument automlDocument = (AutoMLDocument) document;
        DocumentMode mode = automlDocument.getMode();
        // The temporary mode copies readOnly from the current one and only turns gold visibility
        // on.
        automlDocument.setMode(new DocumentMode().readOnly(mode.isReadOnly()).showGoldElements(true));
        try {
            return automlDocument.findAll(GoldLabel.class).stream().findFirst().map(GoldLabel::getName).orElse(null);
        } finally {
            // Runs even when findAll throws, so the document never keeps the gold-visible mode.
            automlDocument.setMode(mode);
        }
    }

    @Override
    public void process(Document document) {
        // A document the classifier gave no label is reported with no extracted class and score.
        Label label = document.findAll(Label.class).stream()
                .max(Comparator.comparing(Label::getScore))
                .orElse(null);
        String extracted = label != null ? label.getName() : null;
        // Gold elements are hidden in the document's own mode; they are shown while the gold label is read.
        DocumentMode mode = document instanceof AutoMLDocument ? ((AutoMLDocument) document).getMode() : null;
        if (mode != null) {
            ((AutoMLDocument) document).setMode(new DocumentMode().readOnly(mode.isReadOnly()).showGoldElements(true));
        }
        String gold = findGoldClass(document);
        if (mode != null) {
            ((AutoMLDocument) document).setMode(mode);
        }

        // The name and value fields carry the same strings; setScores pairs the extracted class
        // with its score, and both are null when there is no label.
        EvaluationFieldResult fieldResult = new EvaluationFieldResult()
                .setName(fieldName)
                .setFoldName(foldName)
                .setExtracted(extracted)
                .setExtractedValue(extracted)
                .setGold(gold)
                .setGoldValue(gold)
                .setScores(extracted, label != null ? label.getScore() : null);

        String resultFileName = Paths.get(document.getId()).getFileName().toString() + ".documentResult.json";
        try {
            Path detailedResult = Paths.get(resultsFolder).resolve(DETAILED_RESULTS_FOLDER).resolve(resultFileName);
            // Creates resultsFolder as well, which the outcomes file below needs.
            FileUtils.writeStringToFile(detailedResult.toFile(),
                    fieldResultWriter.write(Collections.singletonList(fieldResult)), StandardCharsets.UTF_8);
            // CREATE with APPEND makes the file on the first write and adds one row per document
            // after that; no header row is ever written.
            try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(Paths.get(resultsFolder).resolve(OUTCOMES_FILE_NAME),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND), CSVFormat.RFC4180)) {
                // The gold class comes first, then the extracted one; a null value is printed as
                // an empty field.
                printer.printRecord(gold, extracted);
            }
        } catch (IOException e) {
            // Any write failure is rethrown unchecked as SdkException, so processing of the
            // document fails instead of silently skipping its output.
            throw new SdkException(e);
        }
    }
}
