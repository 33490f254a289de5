/*
 * Reads, for each CAS, the whole file named by the URI recorded on the CAS. It decodes the bytes
 * as UTF-8 and stores them as the document text of the view named by viewName.
 * getDescriptionForView builds the engine description with that view name bound.
 */
package com.dorsadex.nlp.uima.annotator;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.util.ViewUriUtil;

/**
 * Loads the UTF-8 content of the file whose URI the collection reader set on the CAS
 * (ViewUriUtil) as the document text of a view, created when absent.
 */
public class UriToDocumentTextAnnotator extends JCasAnnotator_ImplBase {

    public static final String PARAM_VIEW_NAME = "viewName";

    @ConfigurationParameter(name = PARAM_VIEW_NAME, description = "view that receives the document content")
    private String viewName;

    /**
     * Use this to add the step to a pipeline with the target view chosen.
     */
    public static AnalysisEngineDescription getDescriptionForView(String viewName) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(UriToDocumentTextAnnotator.class, PARAM_VIEW_NAME, viewName);
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        // The URI must be one Paths.get can turn into a path, such as a file URI; otherwise
        // Paths.get throws an unchecked exception instead of the IOException handled below.
        URI uri = ViewUriUtil.getURI(jCas);
        try {
            String content = new String(Files.readAllBytes(Paths.get(uri)), StandardCharsets.UTF_8);
            // Passing true creates the view when the CAS doesn't have it yet.
            JCasUtil.getView(jCas, viewName, true).setDocumentText(content);
        } catch (IOException e) {
            // A read failure stops processing of this CAS by surfacing as the annotator's checked
            // exception.
            throw new AnalysisEngineProcessException(e);
        }
    }
}
