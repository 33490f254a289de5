/*
 * Scores one document per CAS by pairing a predicted classification with a gold one. process reads
 * a single ClassifiedDocument from the working view and a single ClassifiedGoldDocument from the
 * gold view, then joins their categories and the predicted score into one FieldResult. That result
 * is written twice: as its own JSON file under resultsFolder/detailedResults, then as a row
 * appended to a shared outcomes.csv in resultsFolder. The nested Builder fills the five
 * configuration parameters through the same name constants that the annotated fields use.
 */
package com.dorsadex.nlp.uima.pipeline.annotator;

import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.types.ClassifiedDocument;
import com.dorsadex.nlp.uima.types.ClassifiedGoldDocument;
import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.vds.statistics.math.pr.FieldResultWriter;
import com.dorsadex.vds.statistics.math.pr.impl.JsonFieldResultWriter;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class WriteEvaluationDocumentResultsAnnotator extends JCasAnnotator_ImplBase {

    /**
     * These strings are the keys that bind descriptor values to the annotated fields below, and
     * the Builder uses the same keys, so renaming one changes what pipelines must pass.
     */
    public static final String PARAM_WORKING_VIEW = "workingView";
    public static final String PARAM_GOLD_VIEW = "goldView";
    public static final String PARAM_RESULT_FOLDER = "resultsFolder";
    public static final String PARAM_FIELD_NAME = "fieldName";
    public static final String PARAM_FOLD_NAME = "foldName";
    public static final String DETAILED_RESULTS_FOLDER = "detailedResults";
    public static final String OUTCOMES_FILE_NAME = "outcomes.csv";

    @ConfigurationParameter(name = PARAM_WORKING_VIEW, description = "source view", mandatory = true)
    private String workingView;

    @ConfigurationParameter(name = PARAM_GOLD_VIEW, description = "target view", mandatory = true)
    private String goldView;

    @ConfigurationParameter(name = PARAM_RESULT_FOLDER, description = "results folder", mandatory = false)
    private String resultsFolder;

    @ConfigurationParameter(name = PARAM_FIELD_NAME, description = "field name", defaultValue = "default", mandatory = false)
    private String fieldName;

    @ConfigurationParameter(name = PARAM_FOLD_NAME, description = "fold name", mandatory = false)
    private String foldName;

    /**
     * One writer serves every document this instance processes; it serializes a list, which here
     * always holds a single result.
     */
    private FieldResultWriter fieldResultWriter = new JsonFieldResultWriter();

    /**
     * uimaFIT injects the configuration parameter values into the fields during super.initialize,
     * so any added setup must come after that call.
     */
    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
    }

    @Override
    public void process(JCas jcas) throws AnalysisEngineProcessException {
        try {
            JCas workingViewJCas = jcas.getView(workingView);
            // selectSingle fails unless the view holds exactly one document annotation of this
            // type.
            ClassifiedDocument workingDocument = JCasUtil.selectSingle(workingViewJCas, ClassifiedDocument.class);
            JCas goldViewJCas = jcas.getView(goldView);
            ClassifiedGoldDocument goldDocument = JCasUtil.selectSingle(goldViewJCas, ClassifiedGoldDocument.class);

            // The category serves as both label and value, and only the predicted category's score
            // is recorded.
            FieldResult fieldResult = new FieldResult()
                    .setName(fieldName)
                    .setFoldName(foldName)
                    .setExtracted(workingDocument.getCategory())
                    .setExtractedValue(workingDocument.getCategory())
                    .setGold(goldDocument.getCategory())
                    .setGoldValue(goldDocument.getCategory())
                    .setScores(workingDocument.getCategory(), workingDocument.getScore());

            // Each document gets its own JSON file, so a second run with the same document name
            // overwrites it.
            String resultFileName = DocumentUtils.getDocumentName(jcas) + ".documentResult.json";
            // The detailed result must be written first: writeStringToFile creates resultsFolder,
            // and the outcomes writer below does not create missing folders.
            writeDetailedResult(fieldResult, resultFileName);
            writeOutcome(fieldResult);
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

    /**
     * For resultsFolder "out" and document name "a.txt", the target is
     * out/detailedResults/a.txt.documentResult.json, and any missing folders on that path are
     * created.
     */
    private void writeDetailedResult(FieldResult fieldResult, String resultFileName) throws IOException {
        // The folder parameter is optional, but leaving it unset makes Paths.get fail here.
        Path path = Paths.get(resultsFolder)
                .resolve(DETAILED_RESULTS_FOLDER)
                .resolve(resultFileName);

        // The single-element list keeps this output in the same JSON shape as a multi-field
        // result.
        String value = fieldResultWriter.write(Collections.singletonList(fieldResult));

        // This overload of writeStringToFile encodes with the platform default charset, unlike the
        // UTF-8 CSV below.
        FileUtils.writeStringToFile(path.toFile(), value);
    }

    /**
     * The printer is opened and closed for every document, and closing flushes the row to disk.
     */
    private void writeOutcome(FieldResult fieldResult) throws IOException {
        // CREATE plus APPEND adds one gold/extracted row per document with no header, across every
        // run into the same folder.
        try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(
                Paths.get(resultsFolder).resolve(OUTCOMES_FILE_NAME),
                Charsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND), CSVFormat.RFC4180)) {
            // The extracted label and the gold value both come from categories, so predicted "ham"
            // against gold "spam" appends the row spam,ham, and RFC 4180 quotes any value that
            // contains a comma or quote.
            String goldValue = fieldResult.getGoldValue();
            String extractedValue = fieldResult.getExtracted();
            printer.printRecord(goldValue, extractedValue);
        }
    }

    public static class Builder extends DescriptionBuilder<WriteEvaluationDocumentResultsAnnotator> {

        /**
         * The annotator class passed here is the one the built description will instantiate.
         */
        public Builder() {
            super(WriteEvaluationDocumentResultsAnnotator.class);
        }

        @Override
        public WriteEvaluationDocumentResultsAnnotator.Builder addParam(String name, Object value) {
            // The cast relies on the superclass returning this builder, which keeps chained calls
            // typed.
            return (WriteEvaluationDocumentResultsAnnotator.Builder) super.addParam(name, value);
        }

        /**
         * Each setter stores its value under the matching PARAM_ key through addParam, so the
         * calls can be chained in any order.
         */
        public WriteEvaluationDocumentResultsAnnotator.Builder workingView(String workingView) {
            return this.addParam(PARAM_WORKING_VIEW, workingView);
        }

        public WriteEvaluationDocumentResultsAnnotator.Builder goldView(String goldView) {
            return this.addParam(PARAM_GOLD_VIEW, goldView);
        }

        public WriteEvaluationDocumentResultsAnnotator.Builder resultsFolder(String resultsFolder) {
            return this.addParam(PARAM_RESULT_FOLDER, resultsFolder);
        }

        public WriteEvaluationDocumentResultsAnnotator.Builder fieldName(String fieldName) {
            return this.addParam(PARAM_FIELD_NAME, fieldName);
        }

        public WriteEvaluationDocumentResultsAnnotator.Builder foldName(String foldName) {
            return this.addParam(PARAM_FOLD_NAME, foldName);
        }

    }

}
