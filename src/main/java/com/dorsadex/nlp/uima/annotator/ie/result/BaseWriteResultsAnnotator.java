/*
 * Writes per-document evaluation results as JSON for one extraction field. Subclasses pair model
 * chunks with gold chunks in getFieldResults and turn each pair or leftover chunk into a result
 * through createTP, createFP and createFN. process then serialises that list and writes it to a
 * file named after the document. The output folder is created once in initialize, before any
 * document arrives, and the configured field and fold names are copied into every result.
 */
package com.dorsadex.nlp.uima.annotator.ie.result;

import com.dorsadex.automl.statistics.pr.helper.JsonEvaluationFieldResultWriter;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.types.GoldChunk;
import com.dorsadex.nlp.uima.types.ModelResultChunk;
import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public abstract class BaseWriteResultsAnnotator extends JCasAnnotator_ImplBase {

    public static final String PARAM_FIELD_NAME = "fieldName";
    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";

    @ConfigurationParameter(name = PARAM_FIELD_NAME, mandatory = true, description = "field name")
    protected String fieldName;

    @ConfigurationParameter(name = PARAM_OUTPUT_FOLDER, mandatory = true, description = "output folder for result files")
    protected String outputFolder;

    protected Path outputPath;

    @ConfigurationParameter(name = "foldName", mandatory = false, description = "fold name")
    protected String foldName;

    /**
     * One writer instance is reused for every document this annotator processes.
     */
    private JsonEvaluationFieldResultWriter fieldResultWriter = new JsonEvaluationFieldResultWriter();

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        // Creates the folder and any missing parents, so a nested path works on a fresh machine; a
        // failure stops the pipeline at startup instead of at the first document.
        outputPath = Paths.get(outputFolder);
        if (!Files.exists(outputPath)) {
            try {
                Files.createDirectories(outputPath);
            } catch (IOException e) {
                throw new ResourceInitializationException(e);
            }
        }
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        List<EvaluationFieldResult> results = getFieldResults(jCas);
        // The name is the document file's name plus a suffix, so doc1.txt gives
        // doc1.txt.documentResult.json; a later document with the same file name lands on the same
        // path.
        Path file = Paths.get(outputFolder).resolve(getFeatureFile(jCas).getName() + ".documentResult.json");
        String data = fieldResultWriter.write(results);
        try {
            // Any existing file is overwritten. An I/O failure is rethrown as the unchecked
            // SdkException, not as AnalysisEngineProcessException.
            FileUtils.writeStringToFile(file.toFile(), data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    public abstract List<EvaluationFieldResult> getFieldResults(JCas jCas) throws AnalysisEngineProcessException;

    /**
     * Subclasses may override this to locate the document file differently; the default reads it
     * from the CAS through DocumentUtils.
     */
    protected File getFeatureFile(JCas document) throws AnalysisEngineProcessException {
        return DocumentUtils.getDocumentFile(document);
    }

    /**
     * A true positive carries both names and both values, plus the model's score keyed by the
     * extracted name.
     */
    protected EvaluationFieldResult createTP(ModelResultChunk modelResult, GoldChunk goldEntity) {
        return new EvaluationFieldResult()
            .setName(fieldName)
            .setFoldName(foldName)
            .setExtracted(modelResult.getName())
            .setGold(goldEntity.getName())
            .setExtractedValue(modelResult.getValue())
            .setGoldValue(goldEntity.getValue())
            .setScores(modelResult.getName(), modelResult.getScore());
    }

    /**
     * A false positive has no gold chunk, so the gold label is the placeholder "O" and no gold
     * value is set.
     */
    protected EvaluationFieldResult createFP(ModelResultChunk modelResult) {
        return new EvaluationFieldResult()
            .setName(fieldName)
            .setFoldName(foldName)
            .setExtracted(modelResult.getName())
            .setGold("O")
            .setExtractedValue(modelResult.getValue())
            .setScores(modelResult.getName(), modelResult.getScore());
    }

    /**
     * A false negative has no model chunk, so the extracted label is "O" and the score is -1.0
     * under that label.
     */
    protected EvaluationFieldResult createFN(GoldChunk goldEntity) {
        return new EvaluationFieldResult()
            .setName(fieldName)
            .setFoldName(foldName)
            .setExtracted("O")
            .setGold(goldEntity.getName())
            .setGoldValue(goldEntity.getValue())
            .setScores("O", -1.0);
    }

    public static class Builder<T extends BaseWriteResultsAnnotator> extends DescriptionBuilder<T> {
        public Builder(Class<T> annotatorClass) {
            super(annotatorClass);
        }

        public Builder(Class<T> annotatorClass, String name) {
            super(annotatorClass, name);
        }

        @Override
        public Builder<T> addParam(String name, Object value) {
            // Narrows the return type so chained calls keep the typed builder methods available.
            return (Builder<T>)super.addParam(name, value);
        }

        public Builder<T> outputFolder(String outputFolder) {
            return addParam(PARAM_OUTPUT_FOLDER, outputFolder);
        }

        public Builder<T> fieldName(String fieldName) {
            return addParam(PARAM_FIELD_NAME, fieldName);
        }

        /**
         * Optional; when it is never set, foldName is null in every result.
         */
        public Builder<T> foldName(String foldName) {
            return addParam("foldName", foldName);
        }
    }
}
