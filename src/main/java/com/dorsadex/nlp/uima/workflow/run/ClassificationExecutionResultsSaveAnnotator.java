/*
 * Saves the two result views of each classified document to disk. The document text of the
 * "rawResults" view goes under outputDir/modelExtractFolder, and that of "finalResults" goes under
 * outputDir/processingFolder, with both files sharing one name built from the document name.
 * getDescription binds the three folder parameters, and process then runs once per CAS. Every
 * exception is logged and swallowed, so one failing document does not stop the pipeline.
 */
package com.dorsadex.nlp.uima.workflow.run;

import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.nlp.uima.util.TrainingSetUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassificationExecutionResultsSaveAnnotator extends JCasAnnotator_ImplBase {
    private final static Logger logger = LoggerFactory.getLogger(ClassificationExecutionResultsSaveAnnotator.class);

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
     * The first argument is the output root, and both folder names are resolved beneath it.
     */
    public static AnalysisEngineDescription getDescription(String output, String modelExtractFolder,
                                                           String processingFolder) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(
                ClassificationExecutionResultsSaveAnnotator.class,
                null,
                PARAM_OUTPUT_DIR, output,
                MODEL_EXTRACT_FOLDER, modelExtractFolder,
                PROCESSING_FOLDER, processingFolder
        );
    }

    @Override
    public void process(JCas jCas) {
        try {
            // jCas.getView throws CASException when a view is absent; the catch below logs it and
            // nothing is written for this document.
            String modelResult = jCas.getView("rawResults").getDocumentText();
            String result = jCas.getView("finalResults").getDocumentText();
            String fileName = TrainingSetUtil.getFileNameWithJsonExtension(DocumentUtils.getDocumentName(jCas));

            // For example, outputDir "out" with folders "raw" and "final" gives out/raw and
            // out/final, and the same fileName is used in each.
            Path rawExtractFolder = Paths.get(outputDir, modelExtractFolder);
            Path finalResultFolder = Paths.get(outputDir, processingFolder);

            // The result of mkdirs is ignored, so a directory that cannot be created shows up only
            // as the IOException from Files.write. CREATE with TRUNCATE_EXISTING overwrites a file
            // left by an earlier run.
            rawExtractFolder.toFile().mkdirs();
            Files.write(Paths.get(rawExtractFolder.toString(), fileName), modelResult.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            finalResultFolder.toFile().mkdirs();
            Path finalResultFile = Paths.get(finalResultFolder.toString(), fileName);
            Files.write(finalResultFile, result.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) {
            logger.error("Error processing JCas.", e);
        }
    }
}
