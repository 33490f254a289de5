/*
 * Writes the scores of every ModelResult annotation in a document to one CSV file, named after the
 * document, inside the configured outcomes folder. process turns each annotation into a
 * name-to-score map. writeScoresCsv takes the header from the first map and writes one row per
 * map. The nested Builder sets the folder parameter.
 */
package com.dorsadex.nlp.uima.annotator.ie;

import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.types.ModelResult;
import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.nlp.uima.util.ModelResultUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;

public class WriteOutcomeScoresAnnotator extends JCasAnnotator_ImplBase {
    private static final String PARAM_OUTCOMES_FOLDER = "outcomesFolder";

    @ConfigurationParameter(name = PARAM_OUTCOMES_FOLDER)
    private String outcomesFolder;

    @Override
    public void process(final JCas aJCas) throws AnalysisEngineProcessException {
        final List<ModelResult> modelResults = new ArrayList<>(JCasUtil.select(aJCas, ModelResult.class));
        final List<Map<String, Double>> scores = modelResults.stream().map(ModelResultUtils::getScoreMap).collect(Collectors.toList());
        writeScoresCsv(aJCas, scores);
    }

    private void writeScoresCsv(final JCas aJCas, final List<Map<String, Double>> scores) throws AnalysisEngineProcessException {
        // A document without ModelResult annotations creates neither the folder nor a file.
        if (scores.isEmpty())
            return;

        final Path outcomesFolderPath = Paths.get(outcomesFolder);
        try {
            // createDirectories also creates missing parent folders and does nothing when the
            // folder already exists.
            Files.createDirectories(outcomesFolderPath);
        } catch (final IOException e) {
            throw new AnalysisEngineProcessException(e);
        }
        final String documentId = DocumentUtils.getDocumentName(aJCas);
        // Header names come only from the first map, and each row prints its own map's values in
        // iteration order. Columns therefore line up only if every map iterates the same keys in
        // the same order as the first.
        final Set<String> fieldNames = scores.get(0).keySet();
        // CREATE with TRUNCATE_EXISTING overwrites an earlier file for the same document name. The
        // try-with-resources block closes the printer, which flushes and closes the writer.
        try (final CSVPrinter csv = new CSVPrinter(Files.newBufferedWriter(outcomesFolderPath.resolve(documentId + ".csv"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING),
                                    CSVFormat.RFC4180.withHeader(fieldNames.toArray(new String[fieldNames.size()])))) {
            for (final Map<String, Double> scoreMap : scores)
                csv.printRecord(scoreMap.values());
        } catch (final IOException e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

    public static class Builder extends DescriptionBuilder<WriteOutcomeScoresAnnotator> {
        public Builder() {
            super(WriteOutcomeScoresAnnotator.class);
        }

        public Builder outcomesFolder(final String outcomesFolder) {
            addParam(PARAM_OUTCOMES_FOLDER, outcomesFolder);
            return this;
        }
    }
}
