/*
 * Saves information-extraction results for each document as JSON plus a tagged-text rendering, in
 * two folders under outputDir. The "rawResults" text is written under modelExtractFolder when it
 * is not blank, and the "finalResults" text is always written under processingFolder. In each
 * folder, one file takes its name from TrainingSetUtil.getFileNameWithJsonExtension and holds the
 * JSON. A second file takes the document's own name and holds the getTaggedText output of
 * IeCompositeAnnotatorResult.fromJson.
 */
package com.dorsadex.nlp.uima.workflow.run;

import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.nlp.uima.util.TrainingSetUtil;
import com.dorsadex.nlp.uima.workflow.task.extract.IeCompositeAnnotatorResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CASException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IeExecutionResultsSaveAnnotator extends JCasAnnotator_ImplBase {
    private final static Logger logger = LoggerFactory.getLogger(IeExecutionResultsSaveAnnotator.class);

    public static final String MODEL_EXTRACT_FOLDER = "modelExtractFolder";
    @ConfigurationParameter(name = MODEL_EXTRACT_FOLDER)
    private String modelExtractFolder;

    public static final String PROCESSING_FOLDER = "processingFolder";
    @ConfigurationParameter(name = PROCESSING_FOLDER)
    private String processingFolder;

    public static final String PARAM_OUTPUT_DIR = "outputDir";
    @ConfigurationParameter(name = PARAM_OUTPUT_DIR)
    private String outputDir;

    /**
     * The first argument becomes the output root under which both folder names are resolved.
     */
    public static AnalysisEngineDescription getDescription(String output, String modelExtractFolder,
                                                           String processingFolder) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(IeExecutionResultsSaveAnnotator.class,
                null,
                PARAM_OUTPUT_DIR, output,
                MODEL_EXTRACT_FOLDER, modelExtractFolder,
                PROCESSING_FOLDER, processingFolder
        );
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        try {
            // Passing true creates the view when it is absent; such a view has no text, and the
            // isBlank check below treats that like blank raw output.
            String rawExtraction = JCasUtil.getView(jCas, "rawResults", true).getDocumentText();
            // Unlike the raw view, a missing "finalResults" view throws CASException, which the
            // catch logs, so nothing is written for this document.
            String finalResult = jCas.getView("finalResults").getDocumentText();

            Path rawExtractFolder = Paths.get(outputDir, modelExtractFolder);
            Path finalResultFolder = Paths.get(outputDir, processingFolder);
            String originalFileName = DocumentUtils.getDocumentName(jCas);
            String fileName = TrainingSetUtil.getFileNameWithJsonExtension(originalFileName);

            // The raw JSON is written before it is parsed, so if fromJson fails the JSON file is
            // still on disk but the tagged file is not.
            if (!StringUtils.isBlank(rawExtraction)) {
                rawExtractFolder.toFile().mkdirs();
                Files.write(Paths.get(rawExtractFolder.toString(), fileName), rawExtraction.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                IeCompositeAnnotatorResult modelResult = IeCompositeAnnotatorResult.fromJson(rawExtraction);
                Files.write(Paths.get(rawExtractFolder.toString(), originalFileName), modelResult.getTaggedText()
                                .getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            }

            finalResultFolder.toFile().mkdirs();

            Path finalResultFile = Paths.get(finalResultFolder.toString(), fileName);
            Files.write(finalResultFile, finalResult.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            // This file uses the document's own name, so it sits beside the JSON file named by
            // fileName.
            Path finalHtmlResultFile = Paths.get(finalResultFolder.toString(), originalFileName);

            IeCompositeAnnotatorResult processingResult = IeCompositeAnnotatorResult.fromJson(finalResult);

            Files.write(finalHtmlResultFile, processingResult.getTaggedText().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (CASException | IOException e) {
            // Only CASException and IOException are logged and swallowed here; any other exception
            // leaves process and reaches the pipeline.
            logger.error("Error processing JCas.", e);
        }
    }
}
