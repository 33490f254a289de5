/*
 * Writes one JSON file per document that compares model result chunks with gold chunks for one
 * configured field. initialize turns outputFolder into a directory, creating it if needed. process
 * asks the subclass for the document's FieldResult list through getFieldResults, serializes it
 * with a JSON writer and writes it beside the other results. The createTP, createFP and createFN
 * helpers build each record and stamp it with fieldName and foldName; "O" marks the side that has
 * no chunk. The nested Builder sets the configuration parameters that uimaFIT injects before
 * initialize runs.
 */
package com.dorsadex.nlp.uima.annotator.ie.result;

import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.types.GoldChunk;
import com.dorsadex.nlp.uima.types.ModelResultChunk;
import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.statistics.math.pr.FieldResultWriter;
import com.dorsadex.vds.statistics.math.pr.impl.JsonFieldResultWriter;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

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

/**
 * This annotator compares GOLD and model chunks and writes the field results in JSON format.
 *
 */
public abstract class BaseWriteResultsAnnotator extends JCasAnnotator_ImplBase {

    /** Param name for field name */
    public static final String PARAM_FIELD_NAME = "fieldName";

    /** Param name for output folder */
    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";

    /**
     * Copied into every FieldResult as its name, so all records in one output file share it.
     */
    @ConfigurationParameter(name = PARAM_FIELD_NAME, mandatory = true, description = "field name")
    protected String fieldName;

    @ConfigurationParameter(name = PARAM_OUTPUT_FOLDER, mandatory = true, description = "output folder for result files")
    protected String outputFolder;

    /**
     * Filled in initialize from outputFolder.
     */
    protected Path outputPath;

    /**
     * Optional and without a default, so it can stay null; it is passed as is to every
     * FieldResult.
     */
    @ConfigurationParameter(name = "foldName", mandatory = false, description = "fold name")
    protected String foldName;

    /**
     * One writer per annotator instance, reused for every document that process handles.
     */
    private FieldResultWriter fieldResultWriter = new JsonFieldResultWriter();

    @Override
    public void initialize(UimaContext cont) throws ResourceInitializationException {
        super.initialize(cont);

        // Configuration parameters are already injected by super.initialize, so outputFolder is
        // set here. createDirectories also makes missing parents. A failure becomes
        // ResourceInitializationException, so the pipeline stops at startup instead of at the
        // first write.
        outputPath = Paths.get(outputFolder);
        if(!Files.exists(outputPath)) {
            try {
                Files.createDirectories(outputPath);
            } catch (IOException e) {
                throw new ResourceInitializationException(e);
            }
        }
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {


        List<FieldResult> fieldResults = getFieldResults(cas);

        // The name comes from the document's file plus a fixed suffix: "a.pdf" gives
        // "a.pdf.documentResult.json" in outputFolder.
        Path path = Paths.get(outputFolder).resolve(getFeatureFile(cas).getName() + ".documentResult.json");
        String json = fieldResultWriter.write(fieldResults);

        try {
            // Any existing file with that name is replaced. process declares only
            // AnalysisEngineProcessException, so the IOException is rethrown as SdkException,
            // which must therefore be unchecked.
            FileUtils.writeStringToFile(path.toFile(), json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SdkException(e);
        }

    }

    /**
     * Matched pair: both labels and both values are filled, and the score is keyed by the model's
     * label.
     */
    protected FieldResult createTP(ModelResultChunk mr, GoldChunk gc) {
        return new FieldResult()
                .setName(fieldName)
                .setFoldName(foldName)
                .setExtracted(mr.getName())
                .setGold(gc.getName())
                .setExtractedValue(mr.getValue())
                .setGoldValue(gc.getValue())
                .setScores(mr.getName(), mr.getScore());

    }

    /**
     * Extracted with no gold partner: the gold label is "O" and no gold value is set.
     */
    protected FieldResult createFP(ModelResultChunk mr) {
        return new FieldResult()
                .setName(fieldName)
                .setFoldName(foldName)
                .setExtracted(mr.getName())
                .setGold("O")
                .setExtractedValue(mr.getValue())
                .setScores(mr.getName(), mr.getScore());
    }

    /**
     * Gold with no extraction: the extracted label is "O" and the score is -1.0 under "O".
     */
    protected FieldResult createFN(GoldChunk gc) {
        return new FieldResult()
                .setName(fieldName)
                .setFoldName(foldName)
                .setExtracted("O")
                .setGold(gc.getName())
                .setGoldValue(gc.getValue())
                .setScores("O", -1.0);
    }

    /**
     * Subclasses choose how chunks are matched; the returned list becomes one output file as it
     * stands.
     */
    public abstract List<FieldResult> getFieldResults(JCas cas) throws AnalysisEngineProcessException;

    /**
     * Overridable hook that decides which file names the output.
     */
    protected File getFeatureFile(JCas cas) throws AnalysisEngineProcessException{
        return DocumentUtils.getDocumentFile(cas);
    }

    public static class Builder<T extends BaseWriteResultsAnnotator> extends DescriptionBuilder<T> {

        /**
         * This constructor shall be called from children builders
         *
         * @param targetClass - target class for the builder
         */
        public Builder(Class<T> targetClass) {
            super(targetClass);
        }

        /**
         * This constructor shall be called from children builders
         *
         * @param targetClass - target class for the builder
         * @param description - description for the builder
         */
        public Builder(Class<T> targetClass, String description) {
            super(targetClass, description);
        }

        @Override
        public Builder addParam(String paramName, Object paramValue) {
            // Narrows the return type so that chained setters keep returning Builder.
            return (Builder) super.addParam(paramName, paramValue);
        }

        /**
         * Sets {@link #PARAM_OUTPUT_FOLDER}
         */
        public Builder outputFolder(String outputFolder) {
            return addParam(PARAM_OUTPUT_FOLDER, outputFolder);
        }

        /**
         * Sets {@link #PARAM_FIELD_NAME}
         */
        public Builder fieldName(String fieldName) {
            return addParam(PARAM_FIELD_NAME, fieldName);
        }


        /**
         * Sets {@link #foldName}
         */
        public Builder foldName(String foldName) {
            // No constant exists for this name, so this literal must match the
            // @ConfigurationParameter name on foldName.
            return addParam("foldName", foldName);
        }
    }

}
