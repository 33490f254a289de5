/*
 * Writes the text of a named CAS view for each document into a file named after the document. The
 * output folder is the mandatory evalMetaDataDir, optionally extended by a targetDir subfolder
 * that initialize wipes and recreates once. process then resolves each file against that folder.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.nlp.uima.util.FileUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Writes document text from given view to specified location
 *
 * @see JCasAnnotator_ImplBase
 */
public class TaggedXmlFileAnnotator extends JCasAnnotator_ImplBase {
    public static final String PARAM_TARGET_DIR = "targetDir";
    public static final String PARAM_VIEW_NAME = "viewName";
    @ConfigurationParameter(name = "evalMetaDataDir", description = "evaluation result dir")
    private String evalResultsDir;
    @ConfigurationParameter(name = PARAM_TARGET_DIR, description = "target dir", mandatory = false)
    private String targetDir;
    @ConfigurationParameter(name = PARAM_VIEW_NAME, description = "view name")
    private String viewName;

    private Path taggedPath;

    public static AnalysisEngineDescription getDescription(
            String evalResultsDir, String targetDir, String viewName
    ) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(
                TaggedXmlFileAnnotator.class,
                "evalMetaDataDir", evalResultsDir,
                PARAM_TARGET_DIR, targetDir,
                PARAM_VIEW_NAME, viewName
        );
    }

    /**
     * Without targetDir, files go directly into outputDir and nothing there is deleted beforehand.
     */
    public static AnalysisEngineDescription getDescription(
            String outputDir, String viewName
    ) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(
                TaggedXmlFileAnnotator.class,
                "evalMetaDataDir", outputDir,
                PARAM_VIEW_NAME, viewName
        );
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        if (targetDir != null) {
            // Example: evalMetaDataDir "/out" and targetDir "tagged" give "/out/tagged", and any
            // earlier content of that folder is removed.
            taggedPath = Paths.get(evalResultsDir).resolve(targetDir);
            try {
                FileUtils.deleteFolderIfExists(taggedPath.toFile());
                // createDirectory creates only the last level, so evalResultsDir must already
                // exist or initialization fails with a ResourceInitializationException.
                Files.createDirectory(taggedPath);
            } catch (IOException e) {
                throw new ResourceInitializationException(e);
            }
        } else {
            taggedPath = Paths.get(evalResultsDir);
        }
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        // With create set to false, a missing view comes back as null instead of being created, so
        // an absent view is reported below.
        JCas taggedView = JCasUtil.getView(jCas, viewName, false);
        if (taggedView == null) {
            throw new IllegalArgumentException(viewName + " view is null");
        }
        // The document name is used unchanged as the file name, with no extension added; a later
        // document with the same name overwrites the file.
        File taggedFile = taggedPath.resolve(DocumentUtils.getDocumentName(jCas)).toFile();
        try {
            // This is fully qualified because the project's own FileUtils is imported; this
            // commons-io overload writes with the platform default charset and creates missing
            // parent folders.
            org.apache.commons.io.FileUtils.write(taggedFile, taggedView.getDocumentText());
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

}
