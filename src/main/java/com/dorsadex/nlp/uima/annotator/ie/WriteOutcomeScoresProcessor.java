/*
 * Collects the score map of each ModelResult in a document through ModelResultUtils.getScoreMap
 * and prints the maps as CSV rows under a header of map keys. The file is outcomesFolder/<last
 * path segment of the document id>.csv and is created or replaced on each call. Each row is
 * written from values() alone, so a column is matched to the header only by its position in the
 * map's iteration order.
 */
package com.dorsadex.nlp.uima.annotator.ie;

import com.dorsadex.document.result.ModelResult;
import com.dorsadex.nlp.uima.util.ModelResultUtils;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Writes one CSV row per ModelResult score map of a document into outcomesFolder, with the file
 * named after the document, as WriteOutcomeScoresAnnotator does on a CAS.
 */
public class WriteOutcomeScoresProcessor implements AutoMLProcessor {

    private final String outcomesFolder;

    public WriteOutcomeScoresProcessor(String outcomesFolder) {
        this.outcomesFolder = outcomesFolder;
    }

    @Override
    public void process(Document document) {
        List<Map<String, Double>> scores = document.findAll(ModelResult.class).stream()
                .map(ModelResultUtils::getScoreMap)
                .collect(Collectors.toList());
        // Documents with no results produce no file at all, not even a header.
        if (scores.isEmpty()) {
            return;
        }
        Path outcomesFolderPath = Paths.get(outcomesFolder);
        // Example: id docs/2/x.pdf gives the file x.pdf.csv.
        String documentName = Paths.get(document.getId()).getFileName().toString();
        // The header comes from the first map; every map holds the same classes in the same order.
        Set<String> fieldNames = scores.get(0).keySet();
        try {
            Files.createDirectories(outcomesFolderPath);
            // CREATE with TRUNCATE_EXISTING replaces an earlier file of the same name; closing the
            // printer in try-with-resources flushes and closes the writer.
            try (CSVPrinter csv = new CSVPrinter(Files.newBufferedWriter(outcomesFolderPath.resolve(documentName + ".csv"),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING),
                    CSVFormat.RFC4180.withHeader(fieldNames.toArray(new String[0])))) {
                for (Map<String, Double> scoreMap : scores) {
                    csv.printRecord(scoreMap.values());
                }
            }
        } catch (IOException e) {
            // I/O failures become the unchecked SdkException and stop processing of this document.
            throw new SdkException(e);
        }
    }
}
