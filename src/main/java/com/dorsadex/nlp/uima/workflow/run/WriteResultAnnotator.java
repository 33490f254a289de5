/*
 * Writes the "finalResults" view text of each document as UTF-8 to a file named after the document
 * directly inside outputDir, replacing any earlier file of that name.
 */
package com.dorsadex.nlp.uima.workflow.run;

import com.dorsadex.nlp.uima.util.DocumentUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CASException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class WriteResultAnnotator extends JCasAnnotator_ImplBase {
    public static final String PARAM_OUTPUT_DIR = "outputDir";
    @ConfigurationParameter(name = PARAM_OUTPUT_DIR)
    private String outputDir;

    public static AnalysisEngineDescription getDescription(String output) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(WriteResultAnnotator.class,
                null,
                PARAM_OUTPUT_DIR, output
        );
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        try {
            // A missing view raises CASException, which is handled together with the I/O errors
            // below.
            String result = jCas.getView("finalResults").getDocumentText();
            String documentName = DocumentUtils.getDocumentName(jCas);

            // outputDir is not created here, so it must already exist or Files.write throws
            // IOException.
            Files.write(Paths.get(outputDir).resolve(documentName),result.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException | CASException e) {
            // Failures stop processing instead of being logged, and the new exception is built
            // without the caught exception as its cause.
            throw new AnalysisEngineProcessException();
        }
    }
}
